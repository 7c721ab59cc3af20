/*
 * Builds the shared player lazily on the first request and hands out that same instance until
 * releasePlayer drops it.
 */
package com.dratarel.agno.agnoplayer.player

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource

/**
 * Holds the one ExoPlayer shared by the media service and audio-only players. The media source
 * factory applies only when the instance is built; later calls get the existing player.
 */
object ExoPlayerManager {

    private var player: ExoPlayer? = null

    /**
     * Synchronized with releasePlayer, so two threads never build two players. Uses the
     * application context so the player holds no activity, and passes true so the player handles
     * audio focus itself.
     */
    @Synchronized
    fun getPlayerInstance(context: Context, mediaSourceFactory: MediaSource.Factory? = null): ExoPlayer =
        player ?: ExoPlayer.Builder(context.applicationContext)
            .apply { mediaSourceFactory?.let { setMediaSourceFactory(it) } }
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .build()
            .also { player = it }

    /**
     * Releases the shared player; the next getPlayerInstance builds a new one.
     */
    @Synchronized
    fun releasePlayer() {
        player?.release()
        // Clearing the field makes the next request build a new player. A reference taken before
        // this call still points to the released one.
        player = null
    }
}
