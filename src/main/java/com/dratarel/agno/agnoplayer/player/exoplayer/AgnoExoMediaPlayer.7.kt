package com.dratarel.agno.agnoplayer.player.exoplayer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.view.SurfaceView
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dratarel.agno.agnoplayer.content.LicenseError
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerExpandedView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.dratarel.agno.agnoplayer.util.exception
import com.dratarel.agno.agnoplayer.util.mimeType
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.util.Util

class AgnoExoMediaPlayer constructor(
    private val context: Context,
    private val logLevel: LogLevel
) : AgnoMediaPlayer, DefaultLifecycleObserver, AgoPlayerKoinComponent {
    private lateinit var connection: AgnoServiceConnection
    private lateinit var progressPrefs: SharedPreferences
    private lateinit var mainHandler: Handler

    private var agnoPlayerExpandedView: AgnoPlayerExpandedView? = null

    private lateinit var agnoPlayerView: AgnoPlayerView
    private var miniPlayerView: AgnoPlayerMiniPlayerView? = null
    private var pausedWhenEnteringBackground: Boolean = false

    private lateinit var mediaSourceResolver: MediaSourceResolver

    private var exoPlayer: ExoPlayer? = null
    private var castPlayer: CastPlayer? = null
    private var adsLoader: AgnoImaAdsLoader? = null
    private var currentPlayer: Player? = null

    private var ignoreUniquePlayEvent: Boolean = false

    private var onFullScreenRequestedCallback: ((isFullscreen: Boolean) -> Unit)? = null

    /**
     * A set playerItemSource wins over url. The builder is returned unfinished so the caller can
     * add more before building. Every invalid case is logged at logLevel before the
     * IllegalStateException is thrown.
     */
    private fun createMediaItemFromPlayerItem(playerItem: PlayerItem): MediaItem.Builder {
        val builder: MediaItem.Builder

        val playerItemSource = playerItem.playerItemSource
        if (playerItemSource != null) {
            val mediaItemUri = Uri.parse(playerItemSource.src)
            val mimeType: String? = mimeType(playerItemSource, context)
            builder = if (mimeType.isNullOrBlank()) {
                // No mimeType provided, detect it from the uri; a missing result is left to the player
                val detectedMimeType = mediaSourceResolver.getMimeTypeFromUri(mediaItemUri)
                // Only a blank detected type is rejected here; a null result passes through to
                // setMimeType(null) and the player decides.
                if (detectedMimeType != null && detectedMimeType.isBlank()) {
                    val exception = IllegalStateException("PlayerItem invalid mimeType")
                    exception.fillInStackTrace()
                    exception(logLevel, TAG, exception)
                    throw exception
                }
                MediaItem.Builder()
                    .setMimeType(detectedMimeType)
                    .setUri(mediaItemUri)
            } else {
                MediaItem.Builder()
                    .setMimeType(mimeType)
                    .setUri(mediaItemUri)
            }
        } else {
            if (playerItem.url != null) {
                val mediaItemUri = Uri.parse(playerItem.url)

                val detectedMimeType = mediaSourceResolver.getMimeTypeFromUri(mediaItemUri)
                // Unlike the source branch, a null detected type also throws, since the url branch
                // has no explicit type to fall back on.
                if (detectedMimeType.isNullOrBlank()) {
                    val exception = IllegalStateException("PlayerItem invalid mimeType")
                    exception.fillInStackTrace()
                    exception(logLevel, TAG, exception)
                    throw exception
                }
                builder = MediaItem.Builder()
                    .setUri(mediaItemUri)
                    .setMimeType(detectedMimeType)
            } else {
                // Neither a source nor a url is set, so there is nothing to play.
                val exception = IllegalStateException("PlayerItem has both invalid source and invalid url")
                exception.fillInStackTrace()
                exception(logLevel, TAG, exception)
                throw exception
            }
        }

        return builder
    }

    override fun reload(playerItem: PlayerItem?) {
        debug(logLevel, TAG, "Reload PlayerItem:  ${playerItem?.brandName} - ${playerItem?.mediaId}")
        if (playerItem == null) {
            // A null item shows the error without first showing the loader, unlike load().
            agnoPlayerView.onPlaybackError()
        } else {
            // reload sets the flag and load clears it, so only a fresh load leaves it false.
            ignoreUniquePlayEvent = true
            exoPlayerViewModel.setCurrentPlayerItem(playerItem)

            // shouldStopPlayer is true only when autoplay is explicitly false; a null autoplay
            // counts as autoplay here.
            playerItemFetched(DataResource.Success(playerItem, "Media Asset Fetched successfully"), playerItem.autoplay == false)
        }
    }

    override suspend fun getPlayerItem(
        brandId: String?,
        type: AssetSourceType?,
        licenseKey: String?,
        videoId: String?,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem? {
        // Pause first so the old item does not keep playing behind the loader while the new one is
        // fetched.
        if (isPlaying()) {
            pause()
        }

        showLoaderAnimation()
        return AgnoMediaPlayer.getPlayerItem(brandId, type, licenseKey, videoId, preferredProtocol, playAd, advertTag, exoPlayerViewModel.environment)
    }

    @Throws(LicenseError::class)
    override suspend fun getPlayerItemFromUrl(
        brandId: String?,
        type: AssetSourceType?,
        licenseKey: String?,
        videoUrl: String?,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem? {
        if (isPlaying()) {
            pause()
        }

        showLoaderAnimation()
        return AgnoMediaPlayer.getPlayerItemFromUrl(brandId, type, licenseKey, videoUrl, preferredProtocol, playAd, advertTag, exoPlayerViewModel.environment)
    }

    @MainThread
    private fun showLoaderAnimation() {
        agnoPlayerView.showLoaderAnimation()
    }

    @MainThread
    private fun hideLoaderAnimation() {
        agnoPlayerView.hideLoaderAnimation()
    }

    override fun load(playerItem: PlayerItem?) {
        load(playerItem, true)
    }

    @MainThread
    private fun load(playerItem: PlayerItem?, shouldStopPlayer: Boolean) {
        showLoaderAnimation()

        if (playerItem == null) {
            debug(logLevel, TAG, "Show Error")
            agnoPlayerView.onPlaybackError()
        } else {
            debug(logLevel, TAG, "Load PlayerItem:  ${playerItem.brandName} - ${playerItem.mediaId}")

            ignoreUniquePlayEvent = false

            exoPlayerViewModel.setCurrentPlayerItem(playerItem)
            playerItemFetched(DataResource.Success(playerItem, "Media Asset Fetched successfully"), shouldStopPlayer)
        }
    }

    /**
     * The expanded view is only available for audio-only podcast assets.
     * */
    override fun openExpandedPlayerView() {
        if (playerItem?.podcastFeature == PodcastFeature.ADVANCED && playerItem?.audioOnly == true) {
            showExpandedPlayerView()
        }
    }

    override fun showError(errorMessage: String?) {
        if (isPlaying()) {
            stop()
        }
        agnoPlayerView.onPlaybackError(errorMessage)
    }

    override fun reset() {
        // Playback stops before the item is cleared, then both views are reset.
        stop()
        exoPlayerViewModel.setCurrentPlayerItem(null)
        agnoPlayerView.reset()
        miniPlayerView?.reset()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        debug(logLevel, TAG, "LifecycleOwner onResume")

        if (currentPlayer == null) {
            // Restore the item held by the service connection after a short delay.
            mainHandler.postDelayed({
                // The item is restored only if the connection holds one that has already started
                // playing or been paused.
                if (connection.playerItem != null && connection.mediaStartedPlayingOrPaused()) {
                    val playerItem = connection.playerItem
                    val isAudioPlayer = playerItem?.podcastFeature == PodcastFeature.ADVANCED && playerItem?.audioOnly == true

                    // A current item without a brandName is treated as empty and replaced; an
                    // existing one is kept.
                    if (exoPlayerViewModel.getCurrentPlayerItem()?.brandName == null) {
                        exoPlayerViewModel.setCurrentPlayerItem(playerItem)
                        miniPlayerView?.playerItem = playerItem
                        miniPlayerView?.showOrHide(isAudioPlayer)
                    }
                    setCurrentPlayer(requireExoPlayer())
                    // Advanced audio-only podcasts are not reloaded here. A pause caused by
                    // backgrounding is resumed by play() below instead.
                    if (!isAudioPlayer && !pausedWhenEnteringBackground) {
                        // Saved progress is keyed by identifier; -1 means none was stored.
                        playerItem?.startOffset = progressPrefs.getLong(playerItem?.identifier, -1)
                        if (connection.mediaPlayingOrBuffering() == true) {
                            load(playerItem, false)
                            play()
                        } else {
                            load(playerItem, false)
                            pause()
                        }
                    }
                }
                agnoPlayerView.onResume()
                // The flag is cleared after one play() so a later resume does not restart playback
                // the user paused.
                if (pausedWhenEnteringBackground) {
                    play()
                    pausedWhenEnteringBackground = false
                }
            }, 500)
        } else {
            agnoPlayerView.onResume()
            if (pausedWhenEnteringBackground) {
                play()
                pausedWhenEnteringBackground = false
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        debug(logLevel, TAG, "LifecycleOwner onStart")
        // Below API 24 this method does nothing.
        if (Util.SDK_INT >= 24) {
            if (exoPlayerViewModel.getCurrentPlayerItem() != null) {
                resetTimer()
                // The cast player is used only when a cast session exists and the item allows
                // Chromecast. The current play state is kept and the item is not restarted.
                setCurrentPlayer(
                    if (castPlayer?.isCastSessionAvailable == true && exoPlayerViewModel.getCurrentPlayerItem()?.chromecastEnabled == true) castPlayer!! else requireExoPlayer(),
                    forcePlayWhenReady = false,
                    playCurrentPlayerItem = false
                )
                agnoPlayerView.onResume()
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        debug(logLevel, TAG, "LifecycleOwner onPause")
        // Keep playing when the activity supports picture-in-picture.
        if (context is Activity && supportsPipFeature(context)) {
            return
        }

        // Only pause when a cast player exists that is not playing and no audio file is playing in the audio player
        if (castPlayer?.isPlaying == false && !isPlayingAudioFileAndAudioPlayerEnabled()) {
            // This must be read before pause(), which makes isPlaying() false. An ad that is
            // playing also counts, so onResume restarts it.
            pausedWhenEnteringBackground = isPlaying() || exoPlayer?.isPlayingAd == true
            pause()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        debug(logLevel, TAG, "LifecycleOwner onStop")

        agnoPlayerView.onPause()
        // A stop is needed only in picture-in-picture, where onPause returned early and left
        // playback running.
        if (exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode) {
            stop()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        debug(logLevel, TAG, "LifecycleOwner onDestroy")
        agnoPlayerExpandedView?.dismiss()
        release()
        // The availability listener is removed before release so it cannot fire on a released cast
        // player.
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
        currentPlayer?.release()
        releaseAdsLoader()
    }

    private fun releaseAdsLoader() {
        adsLoader?.release()
        adsLoader = null
        // Ad views are removed from the overlay and the stored ad tag is cleared along with the
        // loader.
        agnoPlayerView.playerView.overlayFrameLayout?.removeAllViews()
        exoPlayerViewModel.currentAdsTag = null
    }

    override fun setFullScreenRequestedCallback(fullScreeRequestedCallback: (isFullscreen: Boolean) -> Unit) {
        onFullScreenRequestedCallback = fullScreeRequestedCallback
        // Setting a callback is what makes the fullscreen control available.
        agnoPlayerView.setFullscreenAvailable(true)
    }

    override fun clearVideoSurface() {
        currentPlayer?.clearVideoSurface()
    }

    override fun setSurfaceView(surfaceView: SurfaceView) {
        currentPlayer?.setVideoSurfaceView(surfaceView)
    }

    override fun isPlaying() = currentPlayer?.isPlaying ?: false

    override fun isMuted(): Boolean? {
        // Returns null when the current player is not an ExoPlayer, and true only at volume
        // exactly 0f.
        return (currentPlayer as? ExoPlayer)?.let { it.volume == 0f }
    }

    /**
     * Picture-in-picture needs the local ExoPlayer to be current and playing. Cast playback and
     * audio-player playback are excluded.
     */
    override fun canEnterPictureInPicture() = currentPlayer == exoPlayer && exoPlayer?.isPlaying == true && !isPlayingAudioFileAndAudioPlayerEnabled()

    private companion object {
        private val TAG: String = AgnoExoMediaPlayer::class.java.simpleName
    }
}
