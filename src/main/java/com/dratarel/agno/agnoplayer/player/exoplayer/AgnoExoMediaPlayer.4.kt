package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdEventListener
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.dratarel.agno.agnoplayer.util.exception
import com.gemius.sdk.stream.Player.EventType.CHANGE_VOL
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArraySet

class AgnoExoMediaPlayer : AgnoMediaPlayer, DefaultLifecycleObserver,
    AgoPlayerKoinComponent {

    // region variables
    internal companion object {
        private val TAG = AgnoExoMediaPlayer::class.java.simpleName
        /**
         * In seconds; converted to milliseconds when scheduled.
         */
        private const val LIVE_STREAM_STILL_WATCHING_INTERVAL = 10
        private const val TIMER_LISTENER_TICK_IN_MS = 500L
    }

    internal lateinit var context: Context
    private lateinit var lifecycleOwner: LifecycleOwner

    private var castPlayer: CastPlayer? = null
    private var adsLoader: AgnoImaAdsLoader? = null

    lateinit var agnoPlayerView: AgnoPlayerView
        private set
    private var miniPlayerView: AgnoPlayerMiniPlayerView? = null

    internal lateinit var logLevel: LogLevel
    private lateinit var connection: AgnoServiceConnection

    private lateinit var audioAttributes: AudioAttributes

    private var exoPlayer: ExoPlayer? = null
    private var currentPlayer: Player? = null

    private lateinit var trackSelector: DefaultTrackSelector

    private var livestreamPinEventTimeInSeconds: Int = 0

    private lateinit var cimTracker: CimTracker

    // Media Session Connector
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector

    // Analytics event listeners
    private lateinit var analyticsListener: AnalyticsListener
    private lateinit var analyticEventListeners: CopyOnWriteArraySet<AnalyticsEventListener>
    private lateinit var playerStateListeners: CopyOnWriteArraySet<AgnoPlayerStateListener>
    private lateinit var playerErrorListener: CopyOnWriteArraySet<AgnoErrorListener>
    private lateinit var defaultAnalyticsEventListener: AnalyticsEventListener
    private lateinit var imaAdEventListener: AdEventListener

    private var playerTimer: Timer? = null

    // endregion
    // region player event listener
    private fun playerItemFetched(
        mediaAssetResource: DataResource<PlayerItem>,
        shouldStopPlayer: Boolean
    ) {
        // Observers from any earlier item are dropped on every state, including Loading and Error,
        // so repeated fetches never stack observers; they are added again below only for a
        // successful LIVE item.
        exoPlayerViewModel.liveMediaAssetLiveData.removeObservers(lifecycleOwner)
        exoPlayerViewModel.liveMediaDataTimer.removeObservers(lifecycleOwner)

        if (mediaAssetResource is DataResource.Success) {
            val playerItem = mediaAssetResource.data
            debug(
                logLevel,
                TAG,
                "PlayerItem fetched:  ${playerItem.brandName} - ${playerItem.mediaId}"
            )

            // The player must be stopped when fetching a new PlayerItem
            if (shouldStopPlayer) {
                currentPlayer?.stop()
                currentPlayer?.clearMediaItems()
                connection.transportControls.stop()
            }

            newPlayerConfigIsLoaded(playerItem)

            if (playerItem.containsPlayableData()) {
                if (playerItem.assetType == AssetType.LIVE) {
                    // Update live stream interval timer
                    exoPlayerViewModel.liveMediaDataTimer.observe(
                        lifecycleOwner,
                        LiveMediaValueObserver(playerItem, exoPlayerViewModel)
                    )
                    // Observe new live stream data
                    exoPlayerViewModel.liveMediaAssetLiveData.observe(lifecycleOwner) {
                        updateLiveMediaPlayerState(it)
                    }
                }

                // Check if the stream can be watched
                if (playerItem.assetType == AssetType.LIVE && playerItem.isLive == false) {
                    // Only an explicit isLive == false counts as offline; a null isLive still goes
                    // on to prepare playback.
                    agnoPlayerView.showLiveOfflineMessage(playerItem, lifecycleOwner)
                } else {
                    agnoPlayerView.onMediaLoaded(
                        playerItem,
                        lifecycleOwner,
                        // Show the preroll screen whenever we are actually loading a new PlayerItem opposed to just
                        // re-instating the previous one.
                        showPrerollScreen = if (shouldStopPlayer) playerItem.autoplay == false else false
                    )
                    // Initialize playback
                    val startPlayback = if (shouldStopPlayer) playerItem.autoplay ?: true else true
                    // With shouldStopPlayer, a missing autoplay counts as true, so only an
                    // explicit false waits on the preroll screen; when the previous item is
                    // re-instated, playback always starts.
                    preparePlayerItem(playerItem, startPlayback, true)
                }
            } else {
                // This is logged, not thrown; the player view gets no error state for it.
                val exception = IllegalStateException("PlayerItem has both invalid source and invalid url")
                exception.fillInStackTrace()
                exception(logLevel, TAG, exception)
            }
            // Runs for every Success, including an item without playable data that was only logged
            // above; the Error branch leaves the loader as it is.
            hideLoaderAnimation()
        } else if (mediaAssetResource is DataResource.Error) {
            exception(logLevel, TAG, mediaAssetResource.error)
            agnoPlayerView.onPlaybackError(mediaAssetResource.message)
            defaultAnalyticsEventListener.onEvent(
                Event.Error(error = mediaAssetResource.error.message),
                this
            )
            playerErrorListener.forEach {
                it.onError(mediaAssetResource.error)
            }
        } else if (mediaAssetResource is DataResource.Loading) {
            showLoaderAnimation()
            agnoPlayerView.mediaLoading()
        }
    }

    private fun newPlayerConfigIsLoaded(playerItem: PlayerItem) {
        debug(logLevel, TAG, "New player config is loaded:  ${playerItem.brandName} - ${playerItem.mediaId}")
        agnoPlayerView.applyConfigForPlayerItem(playerItem)
        configureMux(playerItem)
        configureAgnoplayDataPlugin(playerItem)
        // A new cast player is built for every loaded item config, replacing the previous
        // reference.
        castPlayer = initializeCastPlayer()
        updateChromeCastSupport()
        configureCim()
        miniPlayerView?.setPlayerItem(playerItem)

        // Content is hidden only for an ADVANCED podcast that is explicitly audio-only; a null
        // audioOnly keeps it visible.
        agnoPlayerView.showOrHideContent(
            !(playerItem.podcastFeature == PodcastFeature.ADVANCED && playerItem.audioOnly == true)
        )
    }
    // endregion
    // region - Listeners
    override fun addAnalyticsListener(analyticsEventListener: AnalyticsEventListener) {
        this.analyticEventListeners.add(analyticsEventListener)
        connection.add(analyticsEventListener)
    }

    override fun removeAnalyticsListener(analyticsEventListener: AnalyticsEventListener) {
        this.analyticEventListeners.remove(analyticsEventListener)
    }

    override fun addErrorListener(errorListener: AgnoErrorListener) {
        this.playerErrorListener.add(errorListener)
    }

    override fun removeErrorListener(errorListener: AgnoErrorListener) {
        this.playerErrorListener.remove(errorListener)
    }

    override fun addPlayerStateListener(playerStateListener: AgnoPlayerStateListener) {
        this.playerStateListeners.add(playerStateListener)
    }

    override fun removePlayerStateListener(playerStateListener: AgnoPlayerStateListener) {
        this.playerStateListeners.remove(playerStateListener)
    }
    // endregion
    // region - Configure ExoPlayer

    private fun requireExoPlayer(): ExoPlayer? {
        // The player is built once and reused; whether to use the shared instance is decided by
        // the item current at that first call. Later items do not change that choice.
        if (exoPlayer == null) {
            // Audio-only items use the shared player instance
            exoPlayer = if (exoPlayerViewModel.currentPlayerItem?.audioOnly == true) {
                ExoPlayerManager.getPlayerInstance(context, this@AgnoExoMediaPlayer.mediaSourceFactory)
            } else {
                // Only this per-instance player is given this class's trackSelector.
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(this@AgnoExoMediaPlayer.mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build()
            }

            exoPlayer?.apply {
                // Seeds the stored volume before the listener is attached, so the first
                // onVolumeChanged compares against the player's real starting level.
                exoPlayerViewModel.agnoMediaPlayerSettings.volume = volume

                addListener(object : Player.Listener {

                    override fun onVolumeChanged(volume: Float) {
                        super.onVolumeChanged(volume)
                        agnoPlayerView.volumeChanged(volume)
                        // Mute is reported only on a change from an audible level to 0.
                        if (volume == 0F &&
                            exoPlayerViewModel.agnoMediaPlayerSettings.volume > 0F
                        ) {
                            this@AgnoExoMediaPlayer.defaultAnalyticsEventListener.onEvent(
                                Event.Mute(),
                                this@AgnoExoMediaPlayer
                            )
                        } else if (exoPlayerViewModel.agnoMediaPlayerSettings.volume == 0F) {
                            this@AgnoExoMediaPlayer.defaultAnalyticsEventListener.onEvent(
                                Event.UnMute(),
                                this@AgnoExoMediaPlayer
                            )
                        }
                        // Stored after the comparisons above, so they always see the previous
                        // level.
                        exoPlayerViewModel.agnoMediaPlayerSettings.volume = volume
                        cimTracker.onNewProgramEvent(
                            exoPlayerViewModel.cimPlayer,
                            exoPlayerViewModel.currentPlayerItem,
                            castPlayer,
                            CHANGE_VOL,
                            (volume * 100).toInt()
                        )
                    }

                    override fun onTracksChanged(tracks: Tracks) {
                        super.onTracksChanged(tracks)
                        agnoPlayerView.onTracksChanged(
                            tracks,
                            exoPlayerViewModel.currentPlayerItem?.audioOnly
                        )
                    }
                })
                agnoPlayerView.volumeChanged(volume)
                addAnalyticsListener(this@AgnoExoMediaPlayer.analyticsListener)

                // Pause playback when the audio output becomes noisy (e.g. headphones are unplugged).
                setHandleAudioBecomingNoisy(true)
                // Audio focus handling starts off here; setVolume turns it on only while the
                // player is audible and playing.
                setAudioAttributes(this@AgnoExoMediaPlayer.audioAttributes, false)
                // Set up player timers
                resetTimer()
                // Set reference to player view
                agnoPlayerView.setPlayer(this)
                miniPlayerView?.setPlayerItem(this@AgnoExoMediaPlayer.exoPlayerViewModel.currentPlayerItem)
                // Assign player to mini player view
                miniPlayerView?.setPlayer(this)
                // Assign player to ima ad loader
                adsLoader?.setPlayer(this)
                // Assign player to media session connector
                mediaSessionConnector.setPlayer(this)
                // Enable media session
                mediaSession.isActive = true
                imaAdEventListener.setExoPlayer(this)
            }
        }
        return exoPlayer
    }

    private fun resetLiveStreamEventValues() {
        livestreamPinEventTimeInSeconds = 0
    }

    /**
     * Both tasks run on the Timer's own background thread, so they only post their runnables to
     * the main handler. Both first run at once, then every 500 ms and every 10 × 1000 = 10000 ms.
     */
    private fun resetTimer() {
        playerTimer = Timer()
        playerTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mainHandler.post(timerRunnable)
            }
        }, 0, TIMER_LISTENER_TICK_IN_MS)
        playerTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mainHandler.post(livestreamEventRunnable)
            }
        }, 0, LIVE_STREAM_STILL_WATCHING_INTERVAL * 1000L)
    }

    // endregion
    // region - Controllable
    override fun getDuration(): Long {
        // -1 means there is no current player.
        return currentPlayer?.contentDuration ?: -1
    }

    /**
     * Without a current player, an audio file's position comes from the service's playback state;
     * otherwise -1.
     */
    override fun getCurrentPosition(): Long {
        return if (currentPlayer != null) {
            currentPlayer?.currentPosition ?: -1
        } else if (isPlayingAudioFile()) {
            connection.currentPositionFromPlaybackState
        } else {
            -1
        }
    }

    override fun getBufferedPosition(): Long {
        return currentPlayer?.contentBufferedPosition ?: -1
    }

    override fun play() {
        // Every call seeks to the item's startOffset, or 0 when there is none, before
        // playWhenReady is set.
        currentPlayer?.seekTo(playerItem?.startOffset ?: 0L)
        // Kept in the view model settings as well as on the player, so the intended state is
        // recorded even while currentPlayer is null.
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = true
        currentPlayer?.playWhenReady = exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady
    }

    override fun pause() {
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = false
        currentPlayer?.playWhenReady = false
    }

    override fun stop() {
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = false
        currentPlayer?.stop()
    }

    override fun seekTo(positionMilliseconds: Long) {
        currentPlayer?.seekTo(positionMilliseconds)
    }

    private fun setVolume(volume: Float) {
        // Volume and audio attributes are applied only to an ExoPlayer; with another Player type,
        // such as a cast player, this does nothing.
        if (currentPlayer == null || currentPlayer is ExoPlayer) {
            (currentPlayer as ExoPlayer?)?.apply {
                // Audio focus is requested only when the new volume is audible and playback is
                // running.
                setAudioAttributes(
                    this@AgnoExoMediaPlayer.audioAttributes,
                    volume > 0f && this@AgnoExoMediaPlayer.isPlaying()
                )
                this.volume = volume
            }
        }
    }

    /**
     * Mute the current player
     *
     * @param muted Boolean indicating if the player must be muted.
     */
    override fun setMuted(muted: Boolean) {
        if (muted) {
            setVolume(0f)
        } else {
            // Unmuting always restores full volume, not the level in use before muting.
            setVolume(1f)
        }
    }
}
