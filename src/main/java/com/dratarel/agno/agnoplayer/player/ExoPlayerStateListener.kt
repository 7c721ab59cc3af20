/*
 * Turns each batch of ExoPlayer events into the four-number state and reports only changes.
 */
package com.dratarel.agno.agnoplayer.player

import com.google.android.exoplayer2.Player

/**
 * Reports the player's state to [agnoPlayerStateListener] whenever it changes, with the numbers
 * of AgnoMediaPlayer.playbackState: 0 = stopped (idle or ended), 1 = paused, 2 = buffering,
 * 3 = playing.
 */
class ExoPlayerStateListener(private val agnoPlayerStateListener: AgnoPlayerStateListener) : Player.Listener {
    /**
     * Null at first, so the first batch always reports.
     */
    private var lastState: Int? = null

    override fun onEvents(player: Player, events: Player.Events) {
        val state = when (player.playbackState) {
            Player.STATE_BUFFERING -> 2
            // READY while paused, for example before play is pressed, gives 1.
            Player.STATE_READY -> if (player.isPlaying) 3 else 1
            else -> 0
        }
        // A batch with the same state, such as a volume change, reports nothing.
        if (state != lastState) {
            lastState = state
            agnoPlayerStateListener.onPlayerStateChange(state)
        }
    }
}
