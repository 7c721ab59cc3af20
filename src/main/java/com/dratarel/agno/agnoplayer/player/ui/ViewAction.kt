/*
 * Declares the callbacks a player view invokes on whatever drives playback: gestures, button
 * presses, media-type changes, play and pause, and requests to close the mini player or open and
 * close the expanded overlay.
 */
package com.dratarel.agno.agnoplayer.player.ui

import com.dratarel.agno.agnoplayer.player.exoplayer.CurrentMediaType

/**
 * What the player views ask of the player: taps and buttons of AgnoPlayerView, the mini player and
 * the expanded player.
 */
interface ViewAction {
    fun onSingleTap()
    fun onDoubleTap()
    fun onDoubleTapRight()
    fun onDoubleTapLeft()
    fun onFullScreenButtonClicked()
    fun onVolumeButtonClicked()
    fun currentMediaTypeChanged(mediaType: CurrentMediaType)
    fun play()
    fun pause()
    fun closeMiniPlayer()
    fun openExpandedOverlay()
    fun closeExpandedOverlay()
}
