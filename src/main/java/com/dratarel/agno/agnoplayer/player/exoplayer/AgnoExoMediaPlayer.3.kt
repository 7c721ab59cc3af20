package com.dratarel.agno.agnoplayer.player.exoplayer

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.extensions.isSameLiveMediaAsset
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerExpandedView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.player.ui.ViewAction
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import org.koin.core.component.inject

class AgnoExoMediaPlayer(
    internal val context: Context,
    viewModelStoreOwner: ViewModelStoreOwner,
    playerId: String? = null,
    private val lifecycleOwner: LifecycleOwner,
    mediaSourceResolver: MediaSourceResolver,
    val agnoPlayerView: AgnoPlayerView,
    val miniPlayerView: AgnoPlayerMiniPlayerView,
    internal val logLevel: LogLevel? = null,
    onCloseListener: (() -> Unit)? = null,
) : AgnoMediaPlayer, DefaultLifecycleObserver, AgoPlayerKoinComponent {

    private var ignoreUniquePlayEvent = false
    private var isUniquePlayEventSent = false
    private var isContentPlayEventSent = false

    private var exoPlayer: ExoPlayer?
    private var castPlayer: CastPlayer?

    private var currentPlayer: Player? = null

    private var agnoPlayerExpandedView: AgnoPlayerExpandedView? = null

    private val connection: AgnoServiceConnection

    private var shareCallback: ((PlayerItem) -> Unit)? = null

    private var audioAttributes: AudioAttributes? = null

    private val trackInfoResolver = TrackInfoResolver()

    private var pausedByScroll = false
    private val trackSelector = DefaultTrackSelector(context)
    private val cimTracker = CimTracker()
    private val viewAction = AgnoExoMediaPlayerViewAction(this)

    private var trackedCimdataForCurrentItem = false
    private var adsLoader: AgnoImaAdsLoader? = null

    val exoPlayerViewModel: AgnoExoMediaPlayerViewModel by inject()

    private val dataSourceFactory: DataSource.Factory by inject()

    private val defaultAnalyticsEventListener: AgnoExoMediaPlayerAnalyticsListener

    val mainHandler = Handler(Looper.getMainLooper())

    val livestreamEventRunnable: Runnable =
        object : Runnable {
            override fun run() {
                Log.d(TAG, "In livestreamEventRunnable")
                val eventToBeSent: Event =
                    when (getCurrentItemType()) {
                        CurrentMediaType.ADS -> Event.AdPlaying()
                        else -> Event.ContentPlaying()
                    }
                defaultAnalyticsEventListener.onEvent(eventToBeSent, this@AgnoExoMediaPlayer)
                // Reposts itself on the main looper every 60 seconds, so it keeps sending events
                // until it is removed from mainHandler.
                mainHandler.postDelayed(this, 60000) // Log every 60 seconds
            }
        }

    val timerRunnable: Runnable

    override val playerItem: PlayerItem?
        get() = exoPlayerViewModel.getCurrentPlayerItem()?.copy()

    private fun handleReadyState(
        playbackPosition: Long,
        playWhenReady: Boolean,
    ) {
        // The player only handles audio focus while its volume is above zero, so a muted player
        // does not take focus from other apps.
        exoPlayer?.setAudioAttributes(audioAttributes, (exoPlayer?.volume ?: 0f) > 0f)
        // CIM program data is sent at most once per item, and never while an ad plays. The flag
        // stays set until something clears it.
        if (!trackedCimdataForCurrentItem && exoPlayer?.isPlayingAd == false) {
            exoPlayerViewModel.getCurrentPlayerItem()?.let { item ->
                cimTracker.onNewProgramData(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayer!!,
                    item,
                    trackSelector,
                )
                trackedCimdataForCurrentItem = true
            }
        }
        if (!isUniquePlayEventSent && playWhenReady) {
            // A live item jumps to the end of its window (the live edge) just before the first
            // unique play is counted.
            if (currentPlayer?.isCurrentMediaItemLive == true) {
                currentPlayer?.seekTo(
                    currentPlayer?.currentMediaItemIndex ?: 0,
                    currentPlayer?.contentDuration ?: 0,
                )
            }
            if (!ignoreUniquePlayEvent) defaultAnalyticsEventListener.onEvent(Event.UniquePlay(), this)
            // This is set even when the event is suppressed, so later ready states never send
            // UniquePlay for this item.
            isUniquePlayEventSent = true
        }
        if (!isContentPlayEventSent && playWhenReady) {
            // ContentPlay waits until real content is playing. If an ad is playing or playback
            // hasn't started, a later ready state retries it.
            if (exoPlayer?.isPlaying == true && exoPlayer?.isPlayingAd == false) {
                resetLiveStreamEventValues()

                defaultAnalyticsEventListener.onEvent(Event.ContentPlay(), this)
                isContentPlayEventSent = true
            }
        }

        if (exoPlayer?.isPlaying == true) {
            pausedByScroll = false
            agnoPlayerView.removeOverlay()

            defaultAnalyticsEventListener.onEvent(
                Event.Playing(
                    currentTime = playbackPosition,
                ),
                this@AgnoExoMediaPlayer,
            )
        }

        // set the subtitle enable or disable button
        agnoPlayerView.setSubtitleAvailable(trackInfoResolver.hasSubtitle(trackSelector))
        agnoPlayerView.setMultipleResolution(trackInfoResolver.hasMultipleVideoResolution(trackSelector))
    }

    private fun getMediaSourceFactory(): MediaSource.Factory =
        DefaultMediaSourceFactory(dataSourceFactory)
            .setLocalAdInsertionComponents(
                { _ -> adsLoader },
                {
                    // Advanced podcast audio gets no ad view group, so ads are not drawn into the
                    // player view. Every other item uses the player view's ad group.
                    if (isPlayingAudioFileAndAudioPlayerEnabled() && exoPlayerViewModel.getCurrentPlayerItem()
                            ?.podcastFeature == PodcastFeature.ADVANCED
                    ) {
                        null
                    } else {
                        agnoPlayerView.getPlayerView().adViewGroup
                    }
                },
            )

    /**
     * If the height visible is < [visibilityThreshold] treat it as NOT visible.
     */
    private val visibilityThreshold: Double

    private fun isPlayerVisibleOnScreen(): Boolean {
        val contentViewRect = Rect()
        // getGlobalVisibleRect returns false when the view is fully off screen, which counts as
        // zero visible pixels.
        val heightVisible = if (agnoPlayerView.getContentView().getGlobalVisibleRect(contentViewRect)) contentViewRect.height() else 0
        val contentViewVisibility =
            if (agnoPlayerView.getContentView().measuredHeight == 0) {
                0.0
            } else {
                heightVisible / agnoPlayerView.getContentView().measuredHeight.toDouble()
            }
        return contentViewVisibility >= visibilityThreshold
    }

    private fun autoPlayScrolled() {
        val isVisible = isPlayerVisibleOnScreen()
        autoplayOnlyInView(isVisible)
    }

    private fun autoplayOnlyInView(isVisible: Boolean) {
        if (isVisible) {
            // Playback resumes only if a scroll paused it, so a pause the user made is never
            // undone by scrolling.
            if (!this@AgnoExoMediaPlayer.isPlaying() && pausedByScroll) {
                this@AgnoExoMediaPlayer.play()
            }
        } else {
            if (this@AgnoExoMediaPlayer.isPlaying()) {
                this@AgnoExoMediaPlayer.pause()
                pausedByScroll = true
            }
        }
    }

    private fun getCurrentItemType(): CurrentMediaType? =
        when {
            currentPlayer != null -> {
                when {
                    // Cast is checked first, so cast content is never reported as an ad or as
                    // live.
                    currentPlayer == castPlayer -> CurrentMediaType.CAST_CONTENT
                    currentPlayer?.isPlayingAd == false -> {
                        when (currentPlayer?.isCurrentMediaItemLive) {
                            true -> CurrentMediaType.LIVE
                            else -> CurrentMediaType.VOD
                        }
                    }
                    else -> CurrentMediaType.ADS
                }
            }
            else -> null
        }

    private fun showExpandedPlayerView() {
        // A new dialog is built only if none exists or the previous one is no longer showing. The
        // context must be an Activity, or the cast throws.
        if (agnoPlayerExpandedView == null || agnoPlayerExpandedView?.isShowing() == false) {
            agnoPlayerExpandedView =
                AgnoPlayerExpandedView(
                    context as Activity,
                    viewAction as ViewAction,
                    connection,
                    exoPlayerViewModel.getCurrentPlayerItem(),
                    lifecycleOwner,
                    shareCallback,
                    exoPlayerViewModel,
                ).apply {
                    show()
                }
        }
    }

    private fun isBehindLiveWindow(e: PlaybackException): Boolean {
        // Non-source ExoPlaybackExceptions are rejected at once. Anything else has its whole cause
        // chain searched.
        if (e is ExoPlaybackException && e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }
        var cause: Throwable? = e.cause
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    private fun updateLiveMediaPlayerState(mediaAssetResource: DataResource<PlayerItem>) {
        when (mediaAssetResource) {
            is DataResource.Success -> {
                val result = mediaAssetResource.data
                // The playing state is captured before any stop or reload, so the reload can
                // resume playback if it was playing.
                val isPlaying = isPlaying()
                // A live asset that is currently off air stops playback and shows the offline
                // message instead.
                if (result.assetType == AssetType.LIVE && result.isLive == false) {
                    stop()
                    agnoPlayerView.showLiveOfflineMessage(result, lifecycleOwner)
                } else {
                    val isSameLiveMediaAsset: Boolean =
                        result.assetType == AssetType.LIVE && result.isLive == true &&
                            exoPlayerViewModel
                                .getCurrentPlayerItem()
                                ?.mediaData
                                ?.locations
                                ?.adaptive
                                ?.any {
                                    it.src == exoPlayer?.currentMediaItem?.localConfiguration?.uri.toString()
                                } == true &&
                            exoPlayerViewModel.getCurrentPlayerItem()?.isSameLiveMediaAsset(result) == true

                    // The asset is reloaded if it differs from the current stream or the player is
                    // idle, for example after an error or stop.
                    if (!isSameLiveMediaAsset || currentPlayer?.playbackState == Player.STATE_IDLE) {
                        debug(logLevel, TAG, "Reload the new live media asset")
                        // This is true only when autoplay is explicitly false; a null autoplay
                        // gives false.
                        agnoPlayerView.onMediaLoaded(result, lifecycleOwner, true.takeIf { result.autoplay == false } ?: false)
                        // Playback starts when autoplay is true or the player was already playing
                        // before this update.
                        preparePlayerItem(result, if (result.autoplay == true || isPlaying) true else false, false)
                    } else {
                        debug(logLevel, TAG, "Already playing the current live media asset")
                    }
                }
                return
            }

            else -> { // do nothing
            }
        }
    }

    companion object {
        private val TAG = AgnoExoMediaPlayer::class.java.simpleName
    }
}
