/*
 * Runs ContentLoader and AgnoMediaPlayer against a local content service reached through the
 * agnoplayer.baseUrl property. A refused licence must surface as LicenseError from AgnoMediaPlayer
 * and as null from ContentLoader. A parsed JSON item must survive parcelling into MediaSource and
 * become an ExoPlayer MediaItem with its stream and ad tag.
 */
package com.dratarel.agno.agnoplayer.content

import android.net.Uri
import android.os.Parcel
import android.support.v4.media.MediaMetadataCompat
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.media.MediaSource
import com.dratarel.agno.agnoplayer.extensions.getEnrichedVastUrl
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.mediasource.extensions.toMediaItem
import com.dratarel.agno.agnoplayer.util.mimeType
import com.dratarel.agno.contentservice.ContentServiceStandIn
import com.google.android.exoplayer2.util.MimeTypes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentLoaderTest {
    private val service = ContentServiceStandIn()

    @Before
    fun start() {
        service.start()
        System.setProperty("agnoplayer.baseUrl", service.baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("agnoplayer.baseUrl")
        service.close()
    }

    @Test
    fun refusedLicenceReachesCallerAsLicenseError() = runBlocking {
        // One item fetch by identifier and one by URL, both with licence key key1.
        val calls = listOf<suspend () -> Any?>(
            { AgnoMediaPlayer.getPlayerItem("brand1", AssetSourceType.VIDEO, "key1", "vid1", "hls", true, null) },
            { AgnoMediaPlayer.getPlayerItemFromUrl("brand1", AssetSourceType.AUDIO, "key1", "https://site/a", null, false, null) },
        )
        calls.forEach { call ->
            try {
                call()
                // fail throws an AssertionError, which the LicenseError catch does not swallow;
                // the empty catch is the pass case.
                fail("licence accepted")
            } catch (expected: LicenseError) {
            }
        }
        // Each recorded request reads as the request URI followed by " key=" and the licence key.
        // Cutting at " key=" leaves the URI, and the destructuring expects the two calls in order.
        val (byId, byUrl) = service.itemRequests.map { Uri.parse(it.substringBefore(" key=")) }
        assertEquals("vid1", byId.getQueryParameter("id"))
        // AssetSourceType.VIDEO arrives as the lowercase type query value video.
        assertEquals("video", byId.getQueryParameter("type"))
        assertEquals("https://site/a", byUrl.getQueryParameter("url"))
        assertTrue(service.itemRequests.all { it.endsWith("key=key1") })
    }

    @Test
    fun namedFormGivesNullOnRefusal() = runBlocking {
        val item = ContentLoader(Environment.PROD).getPlayerItem(
            brand = "brand1", mediaType = AssetSourceType.PODCAST, licenseKey = null,
            identifier = "ep1", playlistIdentifier = null, playbackFeedItems = false,
        )
        // The same refusal comes back as null from this form, after exactly one request.
        assertNull(item)
        assertEquals(1, service.itemRequests.size)
    }

    @Test
    fun jsonAnswerBecomesTheItemTheServicePlays() {
        val item = ContentLoader.parsePlayerItem(
            """{"mediaId":"m1","identifier":"i1","itemTitle":"Title","description":"Sub",
            "posterURL":"https://img/p.jpg","playerItemSource":{"src":"https://cdn/a.m3u8","type":"hls"},
            "mediaData":{"metadata":{"duration":90}},"assetType":"AUDIO","podcastFeature":"ADVANCED",
            "podcastResumeStrategy":"PROMPT","vastUrl":"https://ads/tag"}"""
        )
        // The parsed item must be playable, play its ad before the start position, map "hls" to
        // M3U8 and count as an item with ads.
        assertTrue(item.containsPlayableData())
        assertEquals("", item.podcastMiniPlayerTitle)
        assertTrue(item.playAdBeforeStartPosition)
        val context = RuntimeEnvironment.getApplication()
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeType(item.playerItemSource!!, context))
        assertTrue(MediaSourceResolver().shouldDisplayAdsForMedia(item))

        // The item travels to the service in a parcelled bundle, which fills its media source.
        val parcel = Parcel.obtain()
        parcel.writeBundle(MediaSource.createBundle(item))
        // The parcel is rewound before reading, since writing leaves the position at the end of
        // the data.
        parcel.setDataPosition(0)
        // PlayerItem's class loader lets the bundle rebuild the parcelable.
        val received = parcel.readBundle(PlayerItem::class.java.classLoader)!!
            .getParcelable<PlayerItem>("bundle_key_player_item")!!
        parcel.recycle()
        assertEquals(item, received)
        val source = MediaSource()
        var ready = false
        // The callback is registered before setData, which must then report ready with true.
        source.whenReady { ready = it }
        source.setData(received)
        assertTrue(ready)
        val metadata = source.find { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == "m1" }!!
        // The duration of 90 in the JSON becomes 90,000 in the metadata, as milliseconds.
        assertEquals(90_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        val mediaItem = metadata.toMediaItem(received.getEnrichedVastUrl())
        assertEquals("https://cdn/a.m3u8", mediaItem.localConfiguration!!.uri.toString())
        assertEquals("Title", mediaItem.mediaMetadata.title.toString())
        // Only the ad tag's path is compared, so query parameters the enriched URL may add do not
        // matter.
        assertEquals("/tag", mediaItem.localConfiguration!!.adsConfiguration!!.adTagUri.path)
    }
}
