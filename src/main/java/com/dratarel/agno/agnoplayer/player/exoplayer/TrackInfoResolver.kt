/*
 * All three checks read the selector's current mapped track info through formats. It gathers every
 * format of one track type across all renderers of that type, so the answers change once tracks
 * are mapped.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Answers questions about the tracks the track selector currently has mapped. Before anything is
 * mapped every answer is false.
 */
class TrackInfoResolver(context: Context) {

    /**
     * Mapped info lists tracks whether or not the device supports them, so an unplayable text
     * track still counts.
     */
    fun hasSubtitle(trackSelector: DefaultTrackSelector): Boolean = trackCount(trackSelector, C.TRACK_TYPE_TEXT) > 0

    /** True when the video tracks offer more than one distinct height. */
    fun hasMultipleVideoResolution(trackSelector: DefaultTrackSelector): Boolean =
        formats(trackSelector, C.TRACK_TYPE_VIDEO).map { it.height }.distinct().size > 1

    /** True when there is audio and no video. */
    fun isAudioOnly(trackSelector: DefaultTrackSelector): Boolean =
        trackCount(trackSelector, C.TRACK_TYPE_AUDIO) > 0 && trackCount(trackSelector, C.TRACK_TYPE_VIDEO) == 0

    private fun trackCount(trackSelector: DefaultTrackSelector, trackType: Int) = formats(trackSelector, trackType).size

    /**
     * Null mapped info yields an empty list. For example, video formats of heights 720, 1080 and
     * 1080 give two distinct heights, so hasMultipleVideoResolution is true; heights 720 and 720
     * give false.
     */
    private fun formats(trackSelector: DefaultTrackSelector, trackType: Int) =
        trackSelector.currentMappedTrackInfo?.let { info ->
            (0 until info.rendererCount).filter { info.getRendererType(it) == trackType }.flatMap { renderer ->
                val groups = info.getTrackGroups(renderer)
                (0 until groups.length).flatMap { g -> (0 until groups[g].length).map { groups[g].getFormat(it) } }
            }
        } ?: emptyList()
}
