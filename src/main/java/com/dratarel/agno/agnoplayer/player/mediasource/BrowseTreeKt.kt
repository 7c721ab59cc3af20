@file:JvmName("BrowseTreeKt")

package com.dratarel.agno.agnoplayer.player.mediasource

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

/**
 * Media id of the root of the browse tree.
 */
const val AGNO_BROWSABLE_ROOT = "/"

/**
 * Root hint key indicating that a client can handle search requests.
 */
const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"

internal fun Item.toMediaMetadataCompat(sectionTitle:String?, displayType: String?, flag: Int, parentMediaId: String = ""
): MediaBrowserCompat.MediaItem {
    val extras = Bundle()
    // Content style hint: 1 shows the item as a list entry, 2 as a grid entry
    if (displayType == "List") {
        // Only an exact "List" gets the list style. Null or any other value falls back to grid.
        extras.putInt(
            "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT",
            1
        )
    } else {
        extras.putInt(
            "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT",
            2
        )
    }
    return MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder()
        .setMediaId(source?.id ?: parentMediaId.takeIf { it.isNotEmpty() } ?: title)
        .setTitle(title)
        .setMediaUri(Uri.parse(source?.url ?: ""))
        .apply {
            imageUrl?.also { setIconUri(Uri.parse(it)) }
            // The group title makes the client show the item under a section header.
            sectionTitle?.also { extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it) }
            setExtras(extras)
        }
        .build(), flag)
}
