/*
 * Checks PlayerItem extensions. getEnrichedVastUrl adds the ad query parameters a tag lacks and
 * keeps the ones it already has. isSameLiveMediaAsset compares only some fields of two live items,
 * and metaDataDurationMs turns a metadata duration in seconds into milliseconds.
 */
package com.dratarel.agno.agnoplayer.extensions

import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.MediaData
import com.dratarel.agno.agnoplayer.data.model.Metadata
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.google.android.exoplayer2.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemExtensionsTest {

    @Test
    fun enrichedVastUrlAddsMissingParameters() {
        // This item autoplays muted, and the test expects vpmute=1 for it; the tag's own vpa=click
        // is kept rather than replaced.
        val item = PlayerItem(vastUrl = "https://ads.test/tag?vpa=click", autoplay = true, muteOnAutoplay = true)
        val uri = Uri.parse(item.getEnrichedVastUrl())
        assertEquals("video", uri.getQueryParameter("ad_type"))
        assertEquals("1", uri.getQueryParameter("plcmt"))
        assertEquals("click", uri.getQueryParameter("vpa"))
        assertEquals("1", uri.getQueryParameter("vpmute"))
        // A blank URL comes back unchanged rather than gaining parameters.
        assertEquals(" ", PlayerItem(vastUrl = " ").getEnrichedVastUrl())
    }

    @Test
    fun sameLiveMediaAssetComparesTheLiveFields() {
        val live = PlayerItem(identifier = "a", posterURL = "p", itemTitle = "t", isLive = true, mediaId = "1")
        // mediaId is not among the compared fields, so a different one still counts as the same
        // asset, while a change of isLive does not.
        assertTrue(live.isSameLiveMediaAsset(live.copy(mediaId = "2")))
        assertFalse(live.isSameLiveMediaAsset(live.copy(isLive = false)))
    }

    @Test
    fun metaDataDurationIsSecondsToMs() {
        fun item(duration: Long?) = PlayerItem(mediaData = MediaData(Metadata(duration)))
        // 90 seconds of metadata duration become 90,000 ms.
        assertEquals(90_000L, item(90).metaDataDurationMs())
        // C.TIME_UNSET means no known duration and yields null instead of a converted number.
        assertNull(item(C.TIME_UNSET).metaDataDurationMs())
    }
}
