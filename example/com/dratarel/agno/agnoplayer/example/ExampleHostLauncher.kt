package com.dratarel.agno.agnoplayer.example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example host under Robolectric, the Android host on these machines:
 * mvn -B test -Dtest=ExampleHostLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dexample.media=target/example.wav
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostLauncher {
    private fun advance(millis: Long) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun run() {
        val media = File(System.getProperty("example.media") ?: "target/example.wav").absoluteFile
        check(media.isFile) { "no media at $media: run python3 example/make_wav.py $media first" }
        // The host's system part: Robolectric binds nothing by itself, so the media service is
        // started here and handed to whoever binds it, as Android would.
        val service = Robolectric.buildService(AgnoPlayerMediaService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(service, AgnoPlayerMediaService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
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
        player.release()
        println("example: ${activity.received.size} callbacks received")
    }
}
