/*
 * Receives each change of the player's coarse playback state.
 */
package com.dratarel.agno.agnoplayer.player

interface AgnoPlayerStateListener {
    /** [state]: 0 = stopped, 1 = paused, 2 = buffering, 3 = playing. */
    fun onPlayerStateChange(state: Int)
}
