/*
 * Builds a Google Ad Manager ad-request URL from a brand's ad settings, and maps the brand's
 * numeric group to a short organisation label. The two extensions are independent and read only
 * fields of BrandData.
 */
package com.dratarel.agno.agnoplayer.extensions

import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.BrandData
import java.util.UUID

/**
 * Returns null unless the flag is exactly true and the CMS id, video size and ad unit id are all
 * non-blank.
 */
fun BrandData.getVastURL(videoId: String?): String? {
    return if (googleAdManagerEnabled == true && !googleAdManagerAdUnitId.isNullOrBlank() && !googleAdManagerCmsId.isNullOrBlank() && !googleAdManagerVideoSize.isNullOrBlank()) {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
        uriBuilder.authority("pubads.g.doubleclick.net")
        uriBuilder.path("gampad/ads")
        uriBuilder.appendQueryParameter("ad_rule", "1")
        uriBuilder.appendQueryParameter("env", "vp")
        uriBuilder.appendQueryParameter("output", "vmap")
        uriBuilder.appendQueryParameter("unviewed_position_start", "1")
        uriBuilder.appendQueryParameter("cmsid", googleAdManagerCmsId)
        // A null videoId still adds the parameter, with an empty value.
        uriBuilder.appendQueryParameter("vid", videoId ?: "")
        uriBuilder.appendQueryParameter("gdfp_req", "1")
        uriBuilder.appendQueryParameter("sz", googleAdManagerVideoSize)
        uriBuilder.appendQueryParameter("iu", googleAdManagerAdUnitId)
        // When the brand sets no preference, npa falls back to "1".
        uriBuilder.appendQueryParameter("npa", googleAdManagerNoPersonalisedAds ?: "1")
        // A fresh random correlator is generated on each call, so repeated calls produce different
        // URLs.
        uriBuilder.appendQueryParameter("correlator", UUID.randomUUID().toString())
        val adType = if (audioOnly == true) {
            "audio"
        } else {
            "video"
        }
        uriBuilder.appendQueryParameter("ad_type", adType)
        uriBuilder.build().toString()
    } else {
        null
    }
}

val BrandData.groupName: String?
    get() {
        // Several groups share a label; a null group gives null, and any unlisted number gives
        // "unknown-org-" plus that number, e.g. 42 gives "unknown-org-42".
        return when (group) {
            2, 3 -> "mhnl"
            55, 59 -> "nep"
            86 -> "agnoplay"
            71, 77 -> "ndc"
            153, 155 -> "mhdeaachen"
            116 -> "mhlux"
            10, 11 -> "wpk"
            107, 123 -> "mhbehub"
            92 -> "mhie"
            12, 13 -> "dumpert"
            4, 5 -> "mhbe"
            8, 9 -> "hmc"
            97 -> "agnoplay"
            112, 96 -> "xs2radio"
            6, 7 -> "deburen"
            158, 161 -> "audiohuis"
            111 -> "startpagina"
            93 -> "startpagina"
            null -> null
            else -> "unknown-org-" + group
        }
    }
