/*
 * Infers a MIME type from a uri's form and decides whether an item gets ads. Both methods are
 * open, so a subclass can change either rule.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.FileTypes
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

/**
 * Ads need a VAST url that is not blank, so a url of only spaces means no ads.
 */
open class MediaSourceResolver {

    /** The MIME type the uri's form implies (streaming manifest or file extension), else null. */
    open fun getMimeTypeFromUri(uri: Uri): String? = when (Util.inferContentType(uri)) {
        // Streaming forms are checked first, for example a path ending in .m3u8 gives HLS.
        C.CONTENT_TYPE_HLS -> MimeTypes.APPLICATION_M3U8
        C.CONTENT_TYPE_DASH -> MimeTypes.APPLICATION_MPD
        C.CONTENT_TYPE_SS -> MimeTypes.APPLICATION_SS
        else -> when (FileTypes.inferFileTypeFromUri(uri)) {
            // Otherwise the file extension decides, for example .mp3 gives audio/mpeg; an
            // unrecognised extension gives null.
            FileTypes.MP3 -> MimeTypes.AUDIO_MPEG
            FileTypes.MP4 -> MimeTypes.VIDEO_MP4
            FileTypes.ADTS -> MimeTypes.AUDIO_AAC
            FileTypes.WAV -> MimeTypes.AUDIO_WAV
            FileTypes.OGG -> MimeTypes.AUDIO_OGG
            FileTypes.FLAC -> MimeTypes.AUDIO_FLAC
            FileTypes.TS -> MimeTypes.VIDEO_MP2T
            else -> null
        }
    }

    /** Ads are shown only when the item allows them and names a VAST tag. */
    open fun shouldDisplayAdsForMedia(playerItem: PlayerItem): Boolean =
        !playerItem.noAds && !playerItem.vastUrl.isNullOrBlank()
}
