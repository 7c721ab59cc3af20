/*
 * Checks that converting a media item to a cast queue item and back keeps its URI, MIME type,
 * title, description and artwork URI.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer.cast

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastMediaItemConverterTest {
    @Test
    fun roundTripKeepsUriMimeTypeAndMetadata() {
        val converter = CastMediaItemConverter()
        val item = MediaItem.Builder()
            .setUri("https://media.example/show/master.m3u8")
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle("Title").setDescription("About it")
                    .setArtworkUri(Uri.parse("https://media.example/poster.jpg")).build()
            )
            .build()

        // Round trip through the cast queue item. Everything asserted below must survive both
        // directions of the conversion.
        val back = converter.toMediaItem(converter.toMediaQueueItem(item))

        assertEquals(item.localConfiguration!!.uri, back.localConfiguration!!.uri)
        assertEquals(MimeTypes.APPLICATION_M3U8, back.localConfiguration!!.mimeType)
        // MediaMetadata holds CharSequence values, so title and description are compared as
        // strings.
        assertEquals("Title", back.mediaMetadata.title.toString())
        assertEquals("About it", back.mediaMetadata.description.toString())
        assertEquals(item.mediaMetadata.artworkUri, back.mediaMetadata.artworkUri)
    }
}
