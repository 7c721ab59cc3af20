/*
 * Implements StatsTracker with one MuxStatsExoPlayer per init, built from the item's id, title and
 * live flag plus the player version. The monitor is then pointed at the view, the screen size and
 * the ads loader.
 */
package com.dratarel.agno.agnoplayer.player.stats

import android.content.Context
import android.graphics.Point
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.google.android.exoplayer2.ExoPlayer
import com.mux.stats.sdk.core.model.CustomerData
import com.mux.stats.sdk.core.model.CustomerPlayerData
import com.mux.stats.sdk.core.model.CustomerVideoData
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer

/**
 * Hands the player to the Mux Data SDK under the environment key [muxId]. A new init replaces
 * the previous monitor.
 */
class MuxStatsTracker(
    private val muxId: String,
    private val brandName: String?,
    private val appContext: Context,
) : StatsTracker {
    /**
     * Null before the first init and after release.
     */
    private var muxStats: MuxStatsExoPlayer? = null

    override fun init(
        exoPlayer: ExoPlayer,
        resolution: Point,
        playerView: AgnoPlayerView?,
        playerVersion: String,
        adsLoader: AgnoImaAdsLoader?,
        playerItem: PlayerItem,
    ) {
        // Releasing first keeps one monitor per tracker, so a new init for another item replaces
        // the old monitor instead of stacking.
        release()
        val customerData = CustomerData(
            CustomerPlayerData(environmentKey = muxId, subPropertyId = brandName, playerVersion = playerVersion),
            CustomerVideoData(videoId = playerItem.mediaId, videoTitle = playerItem.itemTitle, videoIsLive = playerItem.isLive),
        )
        muxStats = MuxStatsExoPlayer(appContext, exoPlayer, PLAYER_NAME, customerData).apply {
            setPlayerView(playerView?.playerView)
            // The resolution point gives the width as x and the height as y.
            setScreenSize(resolution.x, resolution.y)
            monitorImaAdsLoader(adsLoader)
        }
    }

    /**
     * A second call finds null and does nothing.
     */
    override fun release() {
        muxStats?.release()
        muxStats = null
    }

    companion object {
        /**
         * The player name reported with every monitor this tracker builds.
         */
        private const val PLAYER_NAME = "AgnoPlayer"
    }
}
