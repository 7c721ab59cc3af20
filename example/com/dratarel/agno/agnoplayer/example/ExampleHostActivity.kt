/*
 * Builds a small host screen that stacks the library's full player view above its mini player. It
 * creates one AgnoExoMediaPlayer bound to both views and registers analytics, error and state
 * listeners that each record a line and echo it to standard output. onCreate must run before load
 * or loadPodcast, because both use the lateinit player it sets. The two load helpers hand the
 * player a local file as a PlayerItem: the first waits for an explicit play, and the second starts
 * by itself as an audio-only podcast.
 */
package com.dratarel.agno.agnoplayer.example

import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayer
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import java.io.File

/** The host's part only: a layout with the library's views, the player, and listeners that print. */
class ExampleHostActivity : ComponentActivity() {
    lateinit var player: AgnoExoMediaPlayer
    /**
     * Every callback line, in arrival order; the launcher reads its size after release to count
     * the callbacks.
     */
    val received = mutableListOf<String>()

    private fun print(line: String) {
        received += line
        println("example: $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and before any library view is built, so the views are created
        // under this theme.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val playerView = AgnoPlayerView(this)
        val miniPlayerView = AgnoPlayerMiniPlayerView(this, null)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives the player view all the height that the mini player,
            // which wraps its content, leaves over.
            addView(playerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(miniPlayerView)
        })
        player = AgnoExoMediaPlayer(
            this, this, "example", this, MediaSourceResolver(), playerView, miniPlayerView, LogLevel.DEBUG
        ) { Point(1280, 720) }
        player.addAnalyticsListener(object : AnalyticsEventListener {
            override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) =
                print("event ${event.name} (${playerItemHolder.playerItem?.itemTitle})")
        })
        player.addErrorListener(object : AgnoErrorListener {
            override fun onError(error: Throwable) = print("error $error")
        })
        player.addPlayerStateListener(object : AgnoPlayerStateListener {
            override fun onPlayerStateChange(state: Int) = print("state $state")
        })
    }

    /**
     * With autoplay false the item only loads; playback waits for a call to player.play().
     */
    fun load(media: File) = player.load(
        PlayerItem(
            identifier = "example-tone",
            mediaId = "example-tone",
            itemTitle = "Example tone",
            url = Uri.fromFile(media).toString(),
            autoplay = false,
        )
    )

    /** An advanced audio-only podcast: the library plays it in its media service, shown by the mini player. */
    fun loadPodcast(media: File) = player.load(
        PlayerItem(
            identifier = "example-episode",
            mediaId = "example-episode",
            itemTitle = "Example episode",
            url = Uri.fromFile(media).toString(),
            autoplay = true,
            audioOnly = true,
            podcastFeature = PodcastFeature.ADVANCED,
            podcastMiniPlayerTitle = "Example podcast",
            podcastMiniPlayerSubTitle = "Episode 1",
        )
    )
}
