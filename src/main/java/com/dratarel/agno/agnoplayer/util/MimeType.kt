/*
 * Normalises a source's declared type before playback by trimming and lowercasing it, so "HLS "
 * counts as "hls". It then maps the HLS and DASH aliases to ExoPlayer's constants and passes any
 * other type through unchanged.
 */
package com.dratarel.agno.agnoplayer.util

import android.content.Context
import com.dratarel.agno.agnoplayer.data.model.PlayerItemSource
import com.google.android.exoplayer2.util.MimeTypes

/**
 * The MIME type the source declares, with the streaming names ("hls", "dash" and the playlist
 * types) mapped to ExoPlayer's. Null when the source declares none.
 */
@Suppress("UNUSED_PARAMETER")
fun mimeType(source: PlayerItemSource, context: Context): String? {
    val type = source.type?.trim()?.lowercase()
    return when {
        type.isNullOrEmpty() -> null
        type == "hls" || type == "application/x-mpegurl" || type == "application/vnd.apple.mpegurl" ->
            MimeTypes.APPLICATION_M3U8
        type == "dash" || type == MimeTypes.APPLICATION_MPD -> MimeTypes.APPLICATION_MPD
        else -> type
    }
}
