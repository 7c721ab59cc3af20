// Stand-in for the Mux Data SDK for ExoPlayer (com.mux.stats.sdk.muxstats.MuxStatsExoPlayer),
// which is not served here. It watches the player like the SDK does, but only records what it
// sees in [events] (and every monitor made in [monitors]); it sends nothing.
package com.mux.stats.sdk.muxstats

import android.content.Context
import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.mux.stats.sdk.core.model.CustomerData
import java.util.concurrent.CopyOnWriteArrayList

class MuxStatsExoPlayer(
    val context: Context,
    val player: ExoPlayer,
    val playerName: String,
    val customerData: CustomerData,
) {
    /** What was seen, in order, e.g. "playing", "pause", "ended", "screenSize 1080x1920". */
    val events: MutableList<String> = CopyOnWriteArrayList()
    var playerView: View? = null
        private set
    var adsLoader: AdsLoader? = null
        private set
    var released = false
        private set

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            events += if (isPlaying) "playing" else "pause"
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) events += "rebuffering"
            if (playbackState == Player.STATE_ENDED) events += "ended"
        }
    }

    init {
        player.addListener(listener)
        monitors += this
    }

    fun setPlayerView(view: View?) {
        playerView = view
    }

    fun setScreenSize(width: Int, height: Int) {
        events += "screenSize ${width}x$height"
    }

    fun monitorImaAdsLoader(adsLoader: AdsLoader?) {
        this.adsLoader = adsLoader
    }

    fun release() {
        player.removeListener(listener)
        released = true
    }

    companion object {
        val monitors: MutableList<MuxStatsExoPlayer> = CopyOnWriteArrayList()
    }
}
