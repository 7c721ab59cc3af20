/*
 * Mutable playback settings, with volume and current window defaulting to -1 and cast volume to 1.
 */
package com.dratarel.agno.agnoplayer.player

data class AgnoMediaPlayerSettings(
    var volume: Float = -1f,
    var playWhenReady: Boolean = false,
    var currentWindow: Int = -1,
    var playbackPosition: Long = 0L,
    var isFullScreen: Boolean = false,
    var inPictureInPictureMode: Boolean = false,
    var castVolume: Float = 1f,
)
