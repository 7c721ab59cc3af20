/*
 * Checks the BrandData extensions: getVastURL builds an ad request URL from the brand's fields and
 * a video id, or returns null when a needed field is blank or unset, and groupName maps a group
 * number to a name.
 */
package com.dratarel.agno.agnoplayer.extensions

import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.BrandData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrandDataExtensionsTest {
    /**
     * The brand is audio-only, and the first test expects ad_type=audio from it.
     */
    private val brand = BrandData(true, "/123/unit", "cms1", "640x480", null, audioOnly = true)

    @Test
    fun vastUrlIsBuiltFromBrandData() {
        val uri = Uri.parse(brand.getVastURL("v1"))
        assertEquals("pubads.g.doubleclick.net", uri.host)
        assertEquals("/gampad/ads", uri.path)
        mapOf("cmsid" to "cms1", "vid" to "v1", "sz" to "640x480", "iu" to "/123/unit", "npa" to "1",
            "ad_type" to "audio", "output" to "vmap").forEach { (key, value) ->
            assertEquals(key, value, uri.getQueryParameter(key))
        }
    }

    @Test
    fun vastUrlIsNullWhenAFieldIsBlank() {
        // A whitespace-only CMS id counts as blank, and a null enabled flag also gives null.
        assertNull(brand.copy(googleAdManagerCmsId = " ").getVastURL("v1"))
        assertNull(brand.copy(googleAdManagerEnabled = null).getVastURL("v1"))
    }

    @Test
    fun groupName() {
        assertEquals("mhnl", BrandData(group = 3).groupName)
        // An unmapped group falls back to unknown-org- plus the number; a null group gives a null
        // name.
        assertEquals("unknown-org-42", BrandData(group = 42).groupName)
        assertNull(BrandData().groupName)
    }
}
