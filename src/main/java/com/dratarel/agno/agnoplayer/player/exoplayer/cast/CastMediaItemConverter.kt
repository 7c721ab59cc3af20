/*
 * The Cast extension uses this when items go to the receiver and come back. Both directions map
 * the same three metadata fields, so title, description and first artwork survive a round trip,
 * while other metadata does not.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer.cast

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ext.cast.MediaItemConverter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import com.google.android.exoplayer2.MediaMetadata as ExoMediaMetadata

/**
 * Turns a [MediaItem] into the Cast queue item a receiver plays (uri, mime type, title,
 * description as subtitle, artwork as image) and back.
 */
class CastMediaItemConverter : MediaItemConverter {

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        // An item built without a uri has no local configuration and fails here with
        // IllegalStateException.
        val uri = checkNotNull(mediaItem.localConfiguration) { "The item has no uri" }.uri.toString()
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
            mediaItem.mediaMetadata.title?.let { putString(MediaMetadata.KEY_TITLE, it.toString()) }
            mediaItem.mediaMetadata.description?.let { putString(MediaMetadata.KEY_SUBTITLE, it.toString()) }
            mediaItem.mediaMetadata.artworkUri?.let { addImage(WebImage(it)) }
        }
        // The uri serves as both content id and content URL, and every item is sent as buffered.
        val mediaInfo = MediaInfo.Builder(uri)
            .setContentUrl(uri)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(mediaItem.localConfiguration?.mimeType)
            .setMetadata(metadata)
            .build()
        return MediaQueueItem.Builder(mediaInfo).build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        // A receiver item without media fails with IllegalStateException.
        val mediaInfo = checkNotNull(mediaQueueItem.media) { "The queue item has no media" }
        val metadata = mediaInfo.metadata
        // The content URL is used first, with the content id as a fallback for items that set only
        // the id. Missing metadata leaves all three fields null.
        return MediaItem.Builder()
            .setUri(mediaInfo.contentUrl ?: mediaInfo.contentId)
            .setMimeType(mediaInfo.contentType)
            .setMediaMetadata(
                ExoMediaMetadata.Builder()
                    .setTitle(metadata?.getString(MediaMetadata.KEY_TITLE))
                    .setDescription(metadata?.getString(MediaMetadata.KEY_SUBTITLE))
                    .setArtworkUri(metadata?.images?.firstOrNull()?.url)
                    .build()
            )
            .build()
    }
}
