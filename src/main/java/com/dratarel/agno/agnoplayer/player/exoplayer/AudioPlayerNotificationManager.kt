/*
 * Creates the playback channel, then builds one PlayerNotificationManager bound to the media
 * session. It draws and updates the notification for whatever player showNotificationForPlayer
 * hands it.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultMediaDescriptionAdapter
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * The playback notification of the media service: title and text come from the player's media
 * metadata, and a tap opens the session's activity.
 */
class AudioPlayerNotificationManager(
    context: Context,
    sessionToken: MediaSessionCompat.Token,
    notificationListener: PlayerNotificationManager.NotificationListener
) {

    private val notificationManager: PlayerNotificationManager

    init {
        // Android keeps an existing channel with the same id and only updates its name, so every
        // construction may repeat this. Low importance posts without sound.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Playback")
                .build()
        )
        // Read once here, so a session activity set later is not picked up.
        val sessionActivity = MediaControllerCompat(context, sessionToken).sessionActivity
        // The session token ties the notification to the session, so the media-style notification
        // and its controls act on that session.
        notificationManager = PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
            .setMediaDescriptionAdapter(DefaultMediaDescriptionAdapter(sessionActivity))
            .setNotificationListener(notificationListener)
            .build()
            .apply { setMediaSessionToken(sessionToken) }
    }

    /**
     * A null player removes the notification.
     */
    fun showNotificationForPlayer(player: Player?) {
        // Passing another player moves the notification to that player.
        notificationManager.setPlayer(player)
    }

    private companion object {
        /**
         * A fixed id makes each update replace the one notification instead of adding another.
         */
        const val NOTIFICATION_ID = 0xa90
        /**
         * Must match the channel created in init, or the notification has no channel to post to.
         */
        const val CHANNEL_ID = "agno_player_playback"
    }
}
