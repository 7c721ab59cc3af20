/*
 * Implementations receive the player, view, ads loader and item in init for one item, and must
 * stop collecting when release is called.
 */
package com.dratarel.agno.agnoplayer.analytics.stats

import android.graphics.Point
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.google.android.exoplayer2.ExoPlayer

/** Collects playback statistics for one item at a time. */
interface StatsTracker {
    fun init(
        exoPlayer: ExoPlayer,
        resolution: Point,
        playerView: AgnoPlayerView?,
        playerVersion: String,
        adsLoader: AgnoImaAdsLoader?,
        playerItem: PlayerItem,
    )

    fun release()
}
