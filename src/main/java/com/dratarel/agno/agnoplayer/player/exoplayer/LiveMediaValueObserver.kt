/*
 * Links the live timer to the view model's refetch.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import androidx.lifecycle.Observer
import com.dratarel.agno.agnoplayer.data.model.PlayerItem

/** On every tick of the live timer, asks the view model to fetch the live item again. */
class LiveMediaValueObserver(
    private val playerItem: PlayerItem,
    private val viewModel: AgnoExoMediaPlayerViewModel,
) : Observer<Long> {
    /**
     * The tick value is ignored; each tick refetches the item fixed at construction.
     */
    override fun onChanged(value: Long) {
        viewModel.fetchLiveMediaAsset(playerItem)
    }
}
