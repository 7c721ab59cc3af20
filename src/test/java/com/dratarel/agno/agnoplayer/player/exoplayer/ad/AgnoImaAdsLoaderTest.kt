/*
 * Checks the IMA-based ads loader under Robolectric. The builder joins an ad request listener and
 * an ad error listener, and both report through one analytics listener that appends each event to
 * `events`, so the tests assert on event names in arrival order. One test plays a local WAV whose
 * VAST tag cannot be reached and expects content to play through anyway. Another starts and stops
 * a request before the looper runs, and the last checks that a builder flag reaches the IMA
 * settings object.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer.ad

import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdErrorListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.writeWav
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgnoImaAdsLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This host is not served here, so the ad request fails, and the exact tag text shows up
     * inside the expected error name.
     */
    private val vastTag = "https://ads.example/vast.xml?item=1"
    private val events = mutableListOf<Event>()
    /**
     * Has no item. Both listeners pass this holder along with every event they report.
     */
    private val holder = object : PlayerItemHolder {
        override val playerItem: PlayerItem? = null
    }
    private val analytics = object : AnalyticsEventListener {
        override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
            events += event
        }
    }
    /**
     * One loader per test instance. Because both listeners share `analytics`, request events and
     * error events land in the same list.
     */
    private val adsLoader = AgnoImaAdsLoader.Builder(context)
        .setAdRequestEventListener(AdRequestEventListener(analytics, holder))
        .setAdErrorListener(AdErrorListener(analytics, holder))
        .build()

    @Test
    fun vastTagWithNoAdServerIsRequestedReportedAndContentPlays() {
        // Writes a one-second WAV (the second argument is seconds), so the end position is checked
        // against 900 ms below.
        val wav = writeWav(File.createTempFile("content", ".wav"), 1.0)
        // Handing the loader to the media source factory as its ad-insertion component routes the
        // item's ads configuration to it. The FrameLayout is the ad view container.
        val player = ExoPlayer.Builder(
            context,
            DefaultMediaSourceFactory(context).setLocalAdInsertionComponents({ adsLoader }, { FrameLayout(context) })
        ).build()
        // The loader gets the player before `prepare`, so the player is already set when the ads
        // media source starts the loader.
        adsLoader.setPlayer(player)
        player.setMediaItem(
            MediaItem.Builder().setUri(Uri.fromFile(wav))
                .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(vastTag)).build())
                .build()
        )
        player.prepare()
        player.play()
        // Runs at most 300 rounds of 20 ms looper time, about 6 s of virtual time, and stops
        // advancing once playback ends. The real 5 ms sleep lets background loading threads make
        // progress between rounds.
        repeat(300) {
            if (player.playbackState != Player.STATE_ENDED) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)).also { Thread.sleep(5) }
        }

        // Expects exactly two events, a request log followed by the unreachable-server error that
        // names the tag, and nothing ad-related after them.
        assertEquals(listOf("AdLog", "Error(No ad server can be reached for $vastTag)"), events.map { it.name })
        assertEquals(Player.STATE_ENDED, player.playbackState)
        // Reaching at least 900 ms of the one-second file shows the content played even though the
        // ad failed.
        assertTrue(player.currentPosition >= 900)
        player.release()
        adsLoader.release()
    }

    @Test
    fun stoppedRequestAnswersNoOne() {
        val states = mutableListOf<AdPlaybackState>()
        val listener = object : AdsLoader.EventListener {
            override fun onAdPlaybackState(adPlaybackState: AdPlaybackState) {
                states += adPlaybackState
            }
        }
        val factory = DefaultMediaSourceFactory(context)
        // The same DataSpec serves as the ads id for both the media source and `start`, which is
        // how the loader matches the two calls.
        val tag = DataSpec(Uri.parse(vastTag))
        val source = AdsMediaSource(
            factory.createMediaSource(MediaItem.fromUri("file:///content.wav")), tag, "ads", factory, adsLoader, { null }
        )
        // The request is started and stopped before the looper runs. Only the request log is
        // recorded, and no ad playback state reaches the stopped listener.
        adsLoader.start(source, tag, "ads", { null }, listener)
        adsLoader.stop(source, listener)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("AdLog"), events.map { it.name })
        assertTrue(states.isEmpty())
    }

    @Test
    fun debugModeIsHandedToTheImaSettings() {
        // The caller creates the settings object and passes it in. The assertion reads that same
        // object, so the builder must write the debug flag into it rather than into a copy.
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        AgnoImaAdsLoader.Builder(context).setImaSdkSettings(settings).setDebugModeEnabled(true).build()

        assertTrue(settings.isDebugMode)
    }
}
