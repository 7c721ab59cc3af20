package com.dratarel.agno.agnoplayer.data.model.media

import android.support.v4.media.MediaMetadataCompat

/** The items the media service can play, as media-session metadata. */
interface MediaSourceInterface : Iterable<MediaMetadataCompat> {
    /** Runs action(true) once the items are set (at once when they already are). */
    fun whenReady(action: (Boolean) -> Unit)
}
