/*
 * Gives the media service a one-item catalogue built from a PlayerItem. setData converts the item
 * to session metadata and releases every caller that used whenReady before it. Until setData runs,
 * the iterator is empty.
 */
package com.dratarel.agno.agnoplayer.data.model.media

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.extensions.metaDataDurationMs

/** A source holding the one item the media service was given. */
class MediaSource : MediaSourceInterface {

    private var items: List<MediaMetadataCompat> = emptyList()
    /**
     * Non-null until the first setData and null afterwards, which makes whenReady run actions at
     * once.
     */
    private var pending: MutableList<(Boolean) -> Unit>? = mutableListOf()

    override fun iterator(): Iterator<MediaMetadataCompat> = items.iterator()

    override fun whenReady(action: (Boolean) -> Unit) {
        // add returns a Boolean, so the action runs here only when pending is null.
        pending?.add(action) ?: action(true)
    }

    fun setData(playerItem: PlayerItem) {
        items = listOf(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playerItem.mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playerItem.itemTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playerItem.description)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playerItem.metaDataDurationMs() ?: -1L)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                    playerItem.playerItemSource?.src ?: playerItem.url
                )
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, playerItem.posterURL)
                .build()
        )
        pending?.forEach { it(true) }
        // Later setData calls replace the item without calling anyone.
        pending = null
    }

    companion object {
        /**
         * Readers must use the same key to get the item back.
         */
        fun createBundle(playerItem: PlayerItem): Bundle =
            Bundle().apply { putParcelable("bundle_key_player_item", playerItem) }
    }
}
