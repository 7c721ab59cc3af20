/*
 * Both public builders read title, subtitle and artwork from their source and pass them to
 * mediaItem, which adds the id, uri and any ads configuration. An ads configuration on a MediaItem
 * is what ExoPlayer's default media source factory serves through an ads loader.
 */
package com.dratarel.agno.agnoplayer.player.mediasource.extensions

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata

/** A player item from session metadata; a VAST url becomes the item's ads configuration. */
fun MediaMetadataCompat.toMediaItem(vastUrl: String?): MediaItem =
    mediaItem(
        getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),
        getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
        MediaMetadata.Builder()
            .setTitle(getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setSubtitle(getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
            .setArtworkUri(getString(MediaMetadataCompat.METADATA_KEY_ART_URI)?.let(Uri::parse))
            .build(),
        vastUrl
    )

/** A player item for a browse-tree entry, played from url. */
fun toMediaItem(item: MediaBrowserCompat.MediaItem, vastUrl: String?, url: String): MediaItem =
    mediaItem(
        item.mediaId,
        url,
        MediaMetadata.Builder()
            .setTitle(item.description.title)
            .setSubtitle(item.description.subtitle)
            .setArtworkUri(item.description.iconUri)
            .build(),
        vastUrl
    )

/**
 * A missing id falls back to the library's default media id, and a null uri builds an item with no
 * playback uri.
 */
private fun mediaItem(mediaId: String?, uri: String?, metadata: MediaMetadata, vastUrl: String?): MediaItem =
    MediaItem.Builder()
        .setMediaId(mediaId ?: MediaItem.DEFAULT_MEDIA_ID)
        .setUri(uri)
        .setMediaMetadata(metadata)
        .apply {
            // Null, empty and whitespace-only urls all add no ads configuration.
            if (!vastUrl.isNullOrBlank()) {
                setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(vastUrl)).build())
            }
        }
        .build()
