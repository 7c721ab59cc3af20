/*
 * Checks two paths of AgnoExoMediaPlayer. The first is an ADVANCED audio-only podcast that plays
 * in the media service rather than in the view and is driven from the expanded-player dialog. The
 * second is the Mux tracker and data plugin, which are rebuilt as items change. The media session,
 * controller and transport controls are replaced by the Bridged shadow classes. setUp starts the
 * service, shows an AgnoPlayerView and waits for the connection; tearDown undoes it. Positions are
 * read both from the shared ExoPlayer of ExoPlayerManager and from the connection's reported
 * playback state.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.graphics.Point
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.MediaData
import com.dratarel.agno.agnoplayer.data.model.Metadata
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerExpandedView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.idleUntil
import com.dratarel.agno.agnoplayer.startMediaService
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.service.BridgedMediaController
import com.dratarel.agno.agnoplayer.service.BridgedMediaSession
import com.dratarel.agno.agnoplayer.service.BridgedTransportControls
import com.dratarel.agno.agnoplayer.writeWav
import com.dratarel.agno.contentservice.ContentServiceStandIn
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class AgnoExoMediaPlayerPodcastAndTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<AgnoPlayerMediaService>
    private lateinit var view: AgnoPlayerView
    private lateinit var player: AgnoExoMediaPlayer
    private lateinit var connection: AgnoServiceConnection

    @Before
    fun setUp() {
        service = startMediaService()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        view = AgnoPlayerView(activity).also { activity.setContentView(it) }
        // The 1080x1920 point from this lambda is what the Mux monitor later reports as its screen
        // size.
        player = AgnoExoMediaPlayer(activity, activity, null, activity, MediaSourceResolver(), view, null, LogLevel.NONE) { Point(1080, 1920) }
        connection = AgnoServiceConnection.getInstance(activity)
        // Service commands and connection state read below need a finished bind.
        until { connection.isConnected.value == true }
    }

    @After
    fun tearDown() {
        System.clearProperty("agnoplayer.baseUrl")
        player.release()
        service.destroy()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(condition: () -> Boolean) = idleUntil(condition = condition)

    /**
     * Five seconds unless a test asks for more; the podcast uses 80 so seeks up to 65 s stay
     * inside it.
     */
    private fun wav(name: String, seconds: Double = 5.0) =
        Uri.fromFile(writeWav(File(app.cacheDir, name), seconds)).toString()

    @Test
    fun advancedPodcastPlaysInTheServiceAndTheExpandedPlayerControlsIt() {
        player.load(
            PlayerItem(
                identifier = "ep", mediaId = "ep-1", url = wav("ep.wav", 80.0), autoplay = false, startOffset = 20_000L,
                audioOnly = true, podcastFeature = PodcastFeature.ADVANCED, mediaData = MediaData(Metadata(duration = 80L)),
                podcastExpandedPlayerTitle = "Daily", podcastExpandedPlayerSubTitle = "Episode 1",
            )
        )
        // The service loads it, paused at startOffset.
        val audio = ExoPlayerManager.getPlayerInstance(app)
        // A position counts only when the service's player and the connection's last report both
        // equal it exactly. A seek is therefore checked once it has made the round trip back to
        // the connection.
        fun at(ms: Long) = until { audio.currentPosition == ms && connection.playbackState.value?.position == ms }
        at(20_000L)
        assertEquals("ep-1", connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, connection.playbackState.value?.state)
        // The view's PlayerView stays empty because this item plays in the service's player.
        assertNull(view.playerView.player)

        player.openExpandedPlayerView()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AgnoPlayerExpandedView
        // Title and subtitle come from the podcast fields, and 0:20 is the 20,000 ms start offset
        // formatted as minutes and seconds.
        assertEquals(listOf("Daily", "Episode 1", "0:20"), listOf(R.id.media_title, R.id.media_subtitle, R.id.time_passed)
            .map { dialog.findViewById<TextView>(it)!!.text.toString() })

        // +30 s / -10 s from the service's last reported position.
        dialog.findViewById<View>(R.id.fast_forward_button)!!.performClick()
        // 20 s plus 30 s gives 50,000 ms.
        at(50_000L)
        dialog.findViewById<View>(R.id.fast_backward_button)!!.performClick()
        // 50 s minus 10 s gives 40,000 ms.
        at(40_000L)
        // The seek bar counts seconds; letting go seeks the service.
        val seekBar = dialog.findViewById<SeekBar>(R.id.seek_bar)!!
        // The 80-second metadata duration gives a seek bar maximum of 80.
        assertEquals(80, seekBar.max)
        seekBar.progress = 65
        // Calling the stop-tracking callback directly acts as letting go of the thumb, so progress
        // 65 becomes a seek to 65,000 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        at(65_000L)
    }

    @Test
    fun muxTrackerAndDataPluginFollowTheLoadedItem() {
        val standIn = ContentServiceStandIn().start()
        System.setProperty("agnoplayer.baseUrl", standIn.baseUrl)
        try {
            // monitors is shared across the whole run, so only entries added after this count are
            // looked at.
            val before = MuxStatsExoPlayer.monitors.size
            // A rate of 101 passes every draw of ceil(random * 100).
            player.load(
                PlayerItem(
                    mediaId = "a", brandName = "brand", url = wav("a.wav"), autoplay = false, muxId = "env-key",
                    muxAnalyticsSampleRate = 101, agnoplayData = true, agnoplayDataCaptureEventType = "MediaLoaded",
                )
            )
            // One posted event means the plugin sent the first item's MediaLoaded.
            until { player.playbackState == 1 && standIn.events.size == 1 }
            // single fails if loading created no monitor or more than one.
            val monitor = MuxStatsExoPlayer.monitors.drop(before).single()
            assertEquals("env-key", monitor.customerData.customerPlayerData.environmentKey)
            // The monitor watches the same ExoPlayer instance the view shows.
            assertSame(view.playerView.player, monitor.player)
            assertTrue("screenSize 1080x1920" in monitor.events)
            assertFalse(monitor.released)
            // Not an ADVANCED audio-only item: no expanded player.
            player.openExpandedPlayerView()
            // No dialog is opened at all, so the latest dialog stays null.
            assertNull(ShadowDialog.getLatestDialog())

            // The next item releases the tracker; the plugin is swapped, not doubled.
            player.load(PlayerItem(mediaId = "b", url = wav("b.wav"), autoplay = false, agnoplayData = true, agnoplayDataCaptureEventType = "MediaLoaded"))
            // Loading the next item releases the first item's monitor before that item has even
            // finished loading.
            assertTrue(monitor.released)
            until { player.playbackState == 1 && standIn.events.size >= 2 }
            // Without a capture type no plugin is added.
            player.load(PlayerItem(mediaId = "c", url = wav("c.wav"), autoplay = false, agnoplayData = true))
            until { player.playbackState == 1 }
            // The real sleep gives the third item's plugin time to post, if it were going to,
            // before the event list is checked.
            Thread.sleep(300)
            // Only item a had a muxId, so three loads still leave exactly one new monitor.
            assertEquals(before + 1, MuxStatsExoPlayer.monitors.size)
            // The regex takes mediaId from each posted JSON body; only a and b posted, and in that
            // order.
            assertEquals(listOf("a", "b"), standIn.events.map { Regex("\"mediaId\":\"(\\w+)\"").find(it)!!.groupValues[1] })
            assertTrue(standIn.events.all { it.contains("\"type\":\"MediaLoaded\"") })
        } finally {
            // Closing in finally keeps the server from outliving a failed assertion.
            standIn.close()
        }
    }
}
