/*
 * Drives the example host end to end under Robolectric. It starts the media service, builds the
 * activity and loads a WAV file. It then plays, pauses, seeks, plays to the end, loads the same
 * file as a podcast and releases the player, printing the player's and the service's state after
 * each step. Every step is followed by advance, so that both the main looper and ExoPlayer's own
 * thread get time to react before the state is read.
 */
package com.dratarel.agno.agnoplayer.example

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.widget.TextView
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.service.BridgedMediaController
import com.dratarel.agno.agnoplayer.service.BridgedMediaSession
import com.dratarel.agno.agnoplayer.service.BridgedTransportControls
import com.dratarel.agno.agnoplayer.startMediaService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the example host under Robolectric, the Android host on these machines:
 * mvn -B test -Dtest=ExampleHostLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dexample.media=target/example.wav
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class ExampleHostLauncher {
    // The main looper runs on Robolectric's clock, ExoPlayer's playback thread in real time: both move.
    private fun advance(millis: Long) = repeat((millis / 100).toInt()) {
        // Time moves in 100 ms slices, each with 10 ms of real sleep. advance(500) runs five
        // slices, 50 ms real and 500 ms of looper time, and any remainder under 100 ms is dropped.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun run() {
        val media = File(System.getProperty("example.media") ?: "target/example.wav").absoluteFile
        // Fails the run with this message when the file is absent, before any player is built.
        check(media.isFile) { "no media at $media: run python3 example/make_wav.py $media first" }
        // The host's system part: Robolectric binds nothing by itself, and its MediaController reaches
        // no MediaSession, so the tests' helper starts the media service and bridges its session.
        startMediaService()
        // setup() drives the activity through its creation lifecycle, so onCreate has built the
        // player before it is read on the next line.
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val player = activity.player
        activity.load(media)
        advance(500)
        println("example: loaded, duration ${player.getDuration()} ms, state ${player.playbackState}")
        player.play()
        advance(100)
        println("example: playing=${player.isPlaying()} at ${player.getCurrentPosition()} ms")
        player.pause()
        advance(200)
        println("example: paused at ${player.getCurrentPosition()} ms")
        player.seekTo(1200)
        advance(300)
        println("example: seeked to ${player.getCurrentPosition()} ms")
        player.play()
        advance(2000)
        println("example: finished at ${player.getCurrentPosition()} ms, state ${player.playbackState}")
        activity.loadPodcast(media)
        advance(1000)
        val connection = AgnoServiceConnection.getInstance(activity)
        // findViewById returns null if the content has no media_title view, and the line then
        // prints null for the mini player.
        println(
            "example: podcast in the service: now playing " +
                connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_TITLE) +
                ", session state ${connection.playbackState.value?.state}, mini player " +
                activity.findViewById<TextView>(R.id.media_title)?.text
        )
        player.release()
        println("example: ${activity.received.size} callbacks received")
    }
}
