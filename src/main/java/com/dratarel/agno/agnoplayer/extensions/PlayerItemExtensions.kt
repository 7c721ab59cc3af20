/*
 * Helpers on PlayerItem: decode its base64 SVG play button into a drawable, compare two live
 * items, convert metadata duration to milliseconds, and fill missing parameters into its VAST URL.
 * Each reads only the item's own fields and returns a new value.
 */
package com.dratarel.agno.agnoplayer.extensions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.util.imageutil.DefaultImageLoader

fun PlayerItem.customPlayButtonDrawable(context: Context): BitmapDrawable? {
    customPlayButton?.let {
        return DefaultImageLoader(context).loadSvgImageFromBase64(it)
    }
    return null
}

/**
 * Only these five fields are compared; items that differ in any other field still count as the
 * same.
 */
fun PlayerItem.isSameLiveMediaAsset(item: PlayerItem): Boolean {
    return this.identifier == item.identifier
            && this.posterURL == item.posterURL
            && this.itemTitle == item.itemTitle
            && this.liveOfflineMessage == item.liveOfflineMessage
            && this.isLive == item.isLive
}

/**
 * Multiplies by 1000, so a duration of 12 becomes 12000; a missing duration gives null.
 */
fun PlayerItem.metaDataDurationMs(): Long? =
    mediaData?.metadata?.duration
        // Skip the "unset" duration marker
        ?.takeIf { it != -9223372036854775807L }
        ?.times(1000L)

fun PlayerItem.getEnrichedVastUrl(): String? {
    val url = vastUrl
    // A null or blank URL is returned as it is, without parsing.
    if (url.isNullOrBlank()) return vastUrl

    return try {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon()

        // Each parameter below is appended only when the URL lacks it or has it blank, so values
        // already in the URL are kept.
        val hasAdType = !uri.getQueryParameter("ad_type").isNullOrBlank()
        if (!hasAdType) {
            val adType = if (audioOnly == true) "audio" else "video"
            builder.appendQueryParameter("ad_type", adType)
        }

        val hasPlcmt = !uri.getQueryParameter("plcmt").isNullOrBlank()
        if (!hasPlcmt) {
            builder.appendQueryParameter("plcmt", "1")
        }

        val hasVpa = !uri.getQueryParameter("vpa").isNullOrBlank()
        if (!hasVpa) {
            val vpa = if (autoplay == true) "auto" else "click"
            builder.appendQueryParameter("vpa", vpa)
        }

        val hasVpMute = !uri.getQueryParameter("vpmute").isNullOrBlank()
        if (!hasVpMute) {
            // The result is "1" only when the item is not audio-only, autoplay is true and
            // muteOnAutoplay is true; for example autoplay true with muteOnAutoplay null gives
            // "0".
            val vpMute = if (audioOnly == true || autoplay != true || muteOnAutoplay != true) {
                "0"
            } else {
                "1"
            }
            builder.appendQueryParameter("vpmute", vpMute)
        }

        builder.build().toString()
    } catch (e: Exception) {
        vastUrl
    }
}
