package com.dratarel.agno.agnoplayer.player.exoplayer

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.support.v4.media.session.MediaSessionCompat
import androidx.lifecycle.DefaultLifecycleObserver
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastResumeStrategy
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.util.Timer
import kotlin.math.max

@Suppress("DEPRECATION")
class AgnoExoMediaPlayer : AgnoMediaPlayer, DefaultLifecycleObserver, AgoPlayerKoinComponent {

	companion object {
		@Suppress("PrivatePropertyName")
		private val TAG = AgnoExoMediaPlayer::class.java.simpleName
	}

	// Our ExoPlayer instance.
	private var exoPlayer: ExoPlayer? = null

	// The currently active player instance. Might be ExoPlayer, or CastPlayer
	private var currentPlayer: Player? = null
	private val trackSelector: DefaultTrackSelector

	// Cast Player instance to send the internal analytics to correct call
	private var castPlayer : CastPlayer? = null

	// Utility for collecting analytics data.
	private var statsTracker: StatsTracker? = null

	private var adsLoader: AgnoImaAdsLoader? = null
	internal val logLevel: LogLevel

	internal val context: Context
	private val agnoPlayerView: AgnoPlayerView
	private val connection: AgnoServiceConnection
	private val trackInfoResolver: TrackInfoResolver
	private val cimTracker: CimTracker

	// Set while switching between the local player and the cast player.
	private var switchingPlayer = false

	private val progressPrefs: SharedPreferences
	private val mediaSession: MediaSessionCompat

	private var playerTimer: Timer? = null
	private val mediaSessionConnector: MediaSessionConnector
	private val analyticsListener: AnalyticsListener

	override fun release() {
		playerTimer?.cancel()
		// The state is saved before any release, while currentPlayer still exists. A negative
		// content position is clamped to 0, and -1 means there was no player.
		exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = currentPlayer?.playWhenReady ?: false
		exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = max(0L, currentPlayer?.contentPosition ?: 0L)
		exoPlayerViewModel.agnoMediaPlayerSettings.currentWindow = currentPlayer?.currentMediaItemIndex ?: -1
		if (exoPlayer != null) {
			statsTracker?.release()
		}

		// The audio-only branch detaches our listener and drops the references but leaves the
		// player running, so audio keeps playing. Only the other branch tears down ads, the
		// session connector and the transport controls.
		if (isPlayingAudioFileAndAudioPlayerEnabled()) {
			// If we're only playing audio and we have it enabled, we don't release the player.
			exoPlayer?.removeAnalyticsListener(analyticsListener)
			exoPlayer = null
			if (currentPlayer is ExoPlayer) {
				currentPlayer = null
			}
		} else {
			exoPlayer?.release()
			exoPlayer = null
			if (currentPlayer is ExoPlayer) {
				currentPlayer?.release()
				currentPlayer = null
			}
			adsLoader?.setPlayer(null)
			ExoPlayerManager.releasePlayer()
			connection.transportControls.stop()
			connection.clearPlaybackState()
			mediaSessionConnector.setPlayer(null)
		}
		// The media session is deactivated in both release branches.
		mediaSession.isActive = false
		cimTracker.onNewProgramEvent(exoPlayerViewModel.cimPlayer, exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.STOP)
	}


	private fun isPlayingAudioFileAndAudioPlayerEnabled(): Boolean {
		// This holds only when the local player is active, so a cast session always takes the full
		// release path.
		return (currentPlayer == exoPlayer) && isPlayingAudioFile() && exoPlayerViewModel.currentPlayerItem?.audioOnly == true
	}

	private fun isPlayingAudioFile(): Boolean {
		return exoPlayerViewModel.currentPlayerItem?.assetType == AssetType.AUDIO || trackInfoResolver.isAudioOnly(trackSelector)
	}

	// 0 = stopped, 1 = paused, 2 = buffering, 3 = playing
	override val playbackState: Int
			get() = if (currentPlayer != null) when (currentPlayer!!.playbackState) {
				Player.STATE_IDLE -> 0
				Player.STATE_BUFFERING -> 2
				// A ready player reports 3 only while it is actually playing, and 1 when it is
				// paused.
				Player.STATE_READY ->
					// Depending on if we're playing or not.
					if (currentPlayer == null || !currentPlayer!!.isPlaying) {
						1
					} else {
						3
					}
				// An ended item reports the same value as an idle one.
				Player.STATE_ENDED -> 0
				else -> throw IllegalStateException("Invalid playback state")
			} else 0

	override fun setRate(rate: Float) {
		TODO("not implemented")
	}

	private fun preparePlayerItem(
		playerItem: PlayerItem,
		autoPlay: Boolean = playerItem.autoplay == true,
		uniquePlay: Boolean = false
	) {
		debug(logLevel, TAG, "Prepare PlayerItem:  ${playerItem.brandName} - ${playerItem.mediaId}, with autoPlay=$autoPlay")
		loadNewThumbnail(playerItem.posterURL)
		agnoPlayerView.setMediaTitle(playerItem.itemTitle ?: "")
		// The resume prompt is skipped while switching to or from cast, while casting, and once
		// media has already started or paused, so a running session is never interrupted by the
		// dialog.
		if (!switchingPlayer && currentPlayer != castPlayer
			&& !connection.mediaStartedPlayingOrPaused()
			&& handlePodcastPromptStrategy(playerItem, autoPlay, uniquePlay)) {
			return
		}
		handlePlayerItem(playerItem, autoPlay, uniquePlay)
	}

	// Returns true when a resume prompt is shown; the item is then handled once the user answers.
	private fun handlePodcastPromptStrategy(playerItem: PlayerItem, autoPlay: Boolean, uniquePlay: Boolean): Boolean {
		// A value of -1 marks an item with no saved progress.
		val savedPosition = progressPrefs.getLong(playerItem.identifier, -1L)
		val hasSavedAudioPosition = savedPosition != -1L && isPlayingAudioFile()
		connection.clearPlaybackState()
		if (playerItem.podcastResumeStrategy?.code == PodcastResumeStrategy.PROMPT.code) {
			val duration = playerItem.mediaData?.metadata?.duration
			// Only prompt when more than 30 seconds remain after the saved position.
			if (hasSavedAudioPosition && (duration == null || duration - 30 > savedPosition / 1000)) {
				val builder = AlertDialog.Builder(context)
				builder.setTitle(R.string.agno_podcast_prompt_dialog_title)
				builder.setMessage(R.string.agno_podcast_prompt_dialog_message)
					.setPositiveButton(R.string.agno_podcast_prompt_dialog_yes) { dialog, _ ->
						playerItem.startOffset = savedPosition
						handlePlayerItem(playerItem, autoPlay, uniquePlay)
						dialog.cancel()
					}
					.setNegativeButton(R.string.agno_podcast_prompt_dialog_no) { dialog, _ ->
						playerItem.startOffset = 0L
						handlePlayerItem(playerItem, autoPlay, uniquePlay)
						dialog.cancel()
					}
				builder.create().show()
				// Returning true stops the caller from handling the item now, because the dialog
				// buttons call handlePlayerItem once the user answers.
				return true
			}
		} else if (playerItem.podcastResumeStrategy?.code == PodcastResumeStrategy.RESUME.code && hasSavedAudioPosition) {
			playerItem.startOffset = savedPosition
		}
		return false
	}

}
