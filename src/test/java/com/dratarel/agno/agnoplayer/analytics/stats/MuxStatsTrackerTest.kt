/*
 * Builds a real ExoPlayer, hands it to MuxStatsTracker.init and plays a generated WAV until the
 * Mux monitor records playing. It then releases the tracker and checks that the monitor was
 * released and recorded nothing more.
 */
package com.dratarel.agno.agnoplayer.analytics.stats

import android.graphics.Point
import android.net.Uri
import android.os.Looper
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.stats.MuxStatsTracker
import com.dratarel.agno.agnoplayer.writeWav
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer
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
class MuxStatsTrackerTest {
    @Test
    fun initHandsPlayerToMuxAndReleaseStopsIt() {
        val context = RuntimeEnvironment.getApplication()
        val exoPlayer = ExoPlayer.Builder(context).build()
        val tracker: StatsTracker = MuxStatsTracker("env-key", "brand", context)
        tracker.init(exoPlayer, Point(1080, 1920), null, "agnoplayer-android", null, PlayerItem(mediaId = "m-1", itemTitle = "News"))
        // The monitor created by init is the last one registered; its customer data carries the
        // environment key and the item's media id.
        val mux = MuxStatsExoPlayer.monitors.last()
        assertEquals("env-key", mux.customerData.customerPlayerData.environmentKey)
        assertEquals("m-1", mux.customerData.customerVideoData.videoId)

        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(writeWav(File.createTempFile("mux", ".wav")))))
        exoPlayer.prepare()
        exoPlayer.play()
        // Up to 200 rounds of 10 ms real sleep and 50 ms looper time; rounds after playing is seen
        // do nothing.
        repeat(200) {
            if ("playing" !in mux.events) {
                Thread.sleep(10) // ExoPlayer's playback thread runs in real time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
        }
        tracker.release()
        val seen = mux.events.toList()
        // Two more seconds of looper time give any late callback a chance to arrive after release.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

        assertTrue(mux.released)
        // rebuffering is ignored, so only the screen size from init and then playing must appear,
        // in that order.
        assertEquals(listOf("screenSize 1080x1920", "playing"), seen.filter { it != "rebuffering" })
        assertEquals("no events after release", seen, mux.events)
        exoPlayer.release()
    }
}
