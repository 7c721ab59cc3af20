package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.distinctUntilChanged
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdErrorListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdEventListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.ExoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.player.ui.ViewAction
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.dratarel.agno.agnoplayer.util.distinctUntilChangedByName
import com.dratarel.agno.agnoplayer.util.exception
import com.dratarel.agno.agnoplayer.util.imageutil.DefaultImageLoader
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.roundToInt
import org.koin.core.component.get

class AgnoExoMediaPlayer(
    internal val context: Context,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val sessionKey: String?,
    private val lifecycleOwner: LifecycleOwner,
    private val mediaSourceResolver: MediaSourceResolver,
    val agnoPlayerView: AgnoPlayerView,
    private val miniPlayerView: AgnoPlayerMiniPlayerView?,
    internal val logLevel: LogLevel,
    private val getScreenSize: () -> Point
) : AgnoMediaPlayer,
    DefaultLifecycleObserver,
    AgoPlayerKoinComponent {
    private val connection: AgnoServiceConnection = get()
    /**
     * getSharedInstance throws when Google Play services cannot provide casting. castContext then
     * stays null, which disables every cast path.
     */
    private var castContext: CastContext? = try {
        CastContext.getSharedInstance(context)
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to initialize chrome cast, please update google play services", Toast.LENGTH_SHORT).show()
        null
    }
    private var audioAttributes: AudioAttributes =
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
            .build()
    private var isContentPlayEventSent = false
    private var isUniquePlayEventSent = false
    private var livestreamPinEventTimeInSeconds = 0
    private var castPlayer: CastPlayer? = null
    private var currentPlayer: Player? = null
    private var exoPlayer: ExoPlayer? = null

    private val progressPrefs =
        context.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE)

    private val trackInfoResolver = TrackInfoResolver(context)
    private val castPlayerEventListener = object : Player.Listener {
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                defaultAnalyticsEventListener.onEvent(
                    Event.Seeked(
                        position = castPlayer.let {
                            it?.currentPosition ?: C.TIME_UNSET
                        }
                    ),
                    this@AgnoExoMediaPlayer
                )
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.SEEK
                )
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Cast buffering is reported to the CIM tracker before the general state handling
            // below.
            if (playbackState == Player.STATE_BUFFERING) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.BUFFER
                )
            }
            if (playbackState != Player.STATE_IDLE && playWhenReady) {
                agnoPlayerView.mediaChanged(
                    exoPlayerViewModel.currentPlayerItem,
                    getCurrentItemType(),
                    exoPlayerViewModel.agnoMediaPlayerSettings.getInPictureInPictureMode()
                )
            }
            if (playbackState == Player.STATE_ENDED) {
                defaultAnalyticsEventListener.onEvent(
                    Event.Ended(
                        position = castPlayer.let { it?.currentPosition ?: C.TIME_UNSET }
                    ),
                    this@AgnoExoMediaPlayer
                )
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.COMPLETE
                )
                // Only when casting: a finished item is rewound to 0 and prepared again, so it
                // stays loaded from the start rather than ended.
                if (currentPlayer == castPlayer) {
                    exoPlayerViewModel.agnoMediaPlayerSettings.setPlaybackPosition(0)
                    exoPlayerViewModel.currentPlayerItem?.let {
                        preparePlayerItem(it, false, false)
                    }
                }
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    // This runs only on the first READY after the flag is cleared. A live item is
                    // moved to its default position once at that point.
                    if (!isUniquePlayEventSent) {
                        currentPlayer?.let {
                            if (it.isCurrentMediaItemLive) {
                                currentPlayer?.seekToDefaultPosition()
                            }
                        }
                        // When ignoreUniquePlayEvent is set, the event is suppressed but the flag
                        // is still set below. UniquePlay then does not fire on a later READY
                        // either.
                        if (!ignoreUniquePlayEvent) {
                            defaultAnalyticsEventListener.onEvent(Event.UniquePlay(), this@AgnoExoMediaPlayer)
                        }
                        isUniquePlayEventSent = true
                    }
                    // Program data is sent once per item and never while an ad plays. The flag is
                    // set only when an item exists, so a null item is retried on the next READY.
                    if (!trackedCimdataForCurrentItem &&
                        exoPlayer?.isPlayingAd == false
                    ) {
                        exoPlayerViewModel.currentPlayerItem?.let {
                            cimTracker.onNewProgramData(
                                exoPlayerViewModel.cimPlayer,
                                exoPlayer,
                                it,
                                trackSelector
                            )
                            trackedCimdataForCurrentItem = true
                        }
                    }
                    // `isPlayingAd == false` on a nullable player is false when exoPlayer is null.
                    // Without an ExoPlayer, no ContentPlay is sent from the cast listener. It is
                    // sent once until isContentPlayEventSent is cleared.
                    if (!isContentPlayEventSent && playWhenReady && castPlayer?.isPlaying == true && exoPlayer?.isPlayingAd == false) {
                        resetLiveStreamEventValues()
                        defaultAnalyticsEventListener.onEvent(Event.ContentPlay(), this@AgnoExoMediaPlayer)
                        isContentPlayEventSent = true
                    }
                    if (castPlayer?.isPlaying == true) {
                        agnoPlayerView.removeOverlay()
                        defaultAnalyticsEventListener.onEvent(
                            Event.Playing(
                                position = castPlayer.let {
                                    it?.currentPosition ?: C.TIME_UNSET
                                }
                            ),
                            this@AgnoExoMediaPlayer
                        )
                    }
                    // The requested play state is stored so that later toggles and prepares follow
                    // it.
                    exoPlayerViewModel.agnoMediaPlayerSettings.setPlayWhenReady(playWhenReady)
                    if (playWhenReady) {
                        defaultAnalyticsEventListener.onEvent(
                            Event.Play(
                                position = castPlayer.let {
                                    it?.currentPosition ?: C.TIME_UNSET
                                }
                            ),
                            this@AgnoExoMediaPlayer
                        )
                        cimTracker.onNewProgramEvent(
                            exoPlayerViewModel.cimPlayer,
                            exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.PLAY
                        )
                    } else {
                        defaultAnalyticsEventListener.onEvent(
                            Event.Pause(
                                position = castPlayer.let {
                                    it?.currentPosition ?: C.TIME_UNSET
                                }
                            ),
                            this@AgnoExoMediaPlayer
                        )
                        cimTracker.onNewProgramEvent(
                            exoPlayerViewModel.cimPlayer,
                            exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.PAUSE
                        )
                    }
                }

                Player.STATE_IDLE, Player.STATE_ENDED -> {
                    defaultAnalyticsEventListener.onEvent(
                        Event.Waiting(
                            position = castPlayer.let {
                                it?.currentPosition ?: C.TIME_UNSET
                            }
                        ),
                        this@AgnoExoMediaPlayer
                    )
                }

                Player.STATE_BUFFERING -> {
                    defaultAnalyticsEventListener.onEvent(
                        Event.Waiting(
                            position = castPlayer.let {
                                it?.currentPosition ?: C.TIME_UNSET
                            }
                        ),
                        this@AgnoExoMediaPlayer
                    )
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            defaultAnalyticsEventListener.onEvent(Event.Error(message = error.message), this@AgnoExoMediaPlayer)
            // When isBehindLiveWindow holds, the current item is prepared again. Error listeners
            // and the error view are not notified in this case.
            if (isBehindLiveWindow(error)) {
                exoPlayerViewModel.currentPlayerItem?.let {
                    preparePlayerItem(it, true, false)
                }
            } else {
                agnoPlayerView.onPlaybackError()
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.STOP
                )
                playerErrorListener.forEach {
                    it.onError(error)
                }
            }
        }
    }

    private val currentMediaType = MutableLiveData<CurrentMediaType>(CurrentMediaType.VOD)
    private val trackSelector = DefaultTrackSelector(context)
    private val cimTracker =
        CimTracker(trackInfoResolver, mediaSourceResolver, context)
    private val imageLoader: ImageLoader = DefaultImageLoader(context)

    private val mediaSession: MediaSessionCompat = MediaSessionCompat(context, context.packageName).apply {
        // Media session play and pause commands are routed to this player.
        setCallback(
            object : MediaSessionCompat.Callback() {
                override fun onPause() {
                    super.onPause()
                    pause()
                }

                override fun onPlay() {
                    super.onPlay()
                    play()
                }
            }
        )
    }
    private val mediaSessionConnector = MediaSessionConnector(mediaSession)

    private val viewAction = object : ViewAction {
        override fun onSingleTap() {
            // The toggle reads the stored playWhenReady setting, not the live player state.
            if (exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady) {
                pause()
            } else {
                play()
            }
        }

        override fun onDoubleTap() {
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                onFullScreenButtonClicked()
            }
        }

        override fun onDoubleTapRight() {
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                exoPlayer?.let {
                    // The 10 s jump happens only if it stays strictly before the duration. Near
                    // the end, the tap is ignored and no quick-seek feedback is shown.
                    if (it.currentPosition + 10000L < it.duration) {
                        it.seekTo(it.currentPosition + 10000L)
                        agnoPlayerView.onQuickSeek(true, 10)
                    }
                }
            }
        }

        override fun onDoubleTapLeft() {
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                exoPlayer?.let {
                    // The backward jump is skipped unless more than 10 s have played. For example,
                    // at 5,000 ms nothing happens.
                    if (it.currentPosition - 10000L > 0) {
                        it.seekTo(it.currentPosition - 10000L)
                        agnoPlayerView.onQuickSeek(false, 10)
                    }
                }
            }
        }

        override fun onFullScreenButtonClicked() {
            // The new state is the negation of the stored flag. This method does not write it back
            // to the settings.
            val isFullScreen = exoPlayerViewModel.agnoMediaPlayerSettings.isFullScreen.not()
            agnoPlayerView.onFullScreenChanged(isFullScreen)
            onFullScreenRequestedCallback?.invoke(isFullScreen)
        }

        override fun onVolumeButtonClicked() {
            // The local ExoPlayer volume is toggled between 0 and 1. A null currentPlayer falls
            // into this branch but does nothing.
            if (currentPlayer == null || currentPlayer is ExoPlayer) {
                (currentPlayer as? ExoPlayer)?.let { player ->
                    val newVolume: Float
                    if (player.volume > 0f) {
                        // Muting passes false for audio focus handling, so a muted player does not
                        // keep audio focus. Unmuting handles focus only while playing.
                        player.setAudioAttributes(audioAttributes, false)
                        newVolume = 0f
                    } else {
                        player.setAudioAttributes(audioAttributes, isPlaying)
                        newVolume = 1f
                    }
                    player.volume = newVolume
                }
            } else if (currentPlayer == castPlayer) {
                try {
                    val castSession = castContext?.sessionManager?.currentCastSession
                    if (castSession != null) {
                        castSession.isMute = !castSession.isMute
                        if (castSession.isMute) {
                            exoPlayerViewModel.agnoMediaPlayerSettings.volume = 1f
                            agnoPlayerView.volumeChanged(1f)
                        } else {
                            exoPlayerViewModel.agnoMediaPlayerSettings.volume = 0f
                            agnoPlayerView.volumeChanged(0f)
                        }
                    }
                } catch (e: Exception) {
                    exception(logLevel, TAG, e)
                }
            }
        }

        override fun currentMediaTypeChanged(mediaType: CurrentMediaType) {
            agnoPlayerView.currentMediaTypeChanged(
                mediaType,
                exoPlayerViewModel.agnoMediaPlayerSettings.getInPictureInPictureMode(),
                (castContext != null && castContext?.castState != CastState.NO_DEVICES_AVAILABLE && exoPlayerViewModel.currentPlayerItem?.chromecastEnabled == true),
                exoPlayerViewModel.currentPlayerItem
            )
        }

        override fun play() {
            this@AgnoExoMediaPlayer.play()
        }

        override fun pause() {
            this@AgnoExoMediaPlayer.pause()
        }

        // region mini player
        override fun closeMiniPlayer() {
            // The local player is stopped first, then the service is stopped and its playback
            // state cleared.
            defaultAnalyticsEventListener.onEvent(Event.CloseMiniPlayerClicked(), this@AgnoExoMediaPlayer)
            stop()
            connection.transportControls.stop()
            connection.clearPlaybackState()
        }

        override fun openExpandedOverlay() {
            defaultAnalyticsEventListener.onEvent(Event.ExpandMiniPlayerToExpandedPlayerClicked(), this@AgnoExoMediaPlayer)
            showExpandedPlayerView()
        }

        override fun closeExpandedOverlay() {
            defaultAnalyticsEventListener.onEvent(Event.CollapseExpandedPlayerToMiniPlayerClicked(), this@AgnoExoMediaPlayer)
        }
        // endregion
    }

    /**
     * A non-null sessionKey gives each player its own view model within the same store owner. A
     * null key shares the default instance.
     */
    val exoPlayerViewModel: AgnoExoMediaPlayerViewModel by lazy {
        if (sessionKey != null) return@lazy ViewModelProvider(
            viewModelStoreOwner
        ).get(
            sessionKey,
            AgnoExoMediaPlayerViewModel::class.java
        )
        ViewModelProvider(viewModelStoreOwner)[AgnoExoMediaPlayerViewModel::class.java]
    }

    private val percentProgressEventChannel = MutableLiveData<Event>()

    private val thirtySecondsProgressEventChannel = MutableLiveData<Event>()

    private val analyticsListener: AnalyticsListener = object : AnalyticsListener {
        override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
            if (isPlaying) {
                defaultAnalyticsEventListener.onEvent(Event.Play(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                if (exoPlayer?.isPlayingAd == false) {
                    cimTracker.onNewProgramEvent(
                        exoPlayerViewModel.cimPlayer,
                        exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.PLAY
                    )
                }
            } else {
                defaultAnalyticsEventListener.onEvent(Event.Pause(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                if (exoPlayer?.isPlayingAd == false) {
                    cimTracker.onNewProgramEvent(
                        exoPlayerViewModel.cimPlayer,
                        exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.PAUSE
                    )
                }
            }
        }

        override fun onPositionDiscontinuity(
            eventTime: AnalyticsListener.EventTime,
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                defaultAnalyticsEventListener.onEvent(Event.Seeking(position = oldPosition.positionMs), this@AgnoExoMediaPlayer)
                defaultAnalyticsEventListener.onEvent(Event.Seeked(position = newPosition.positionMs), this@AgnoExoMediaPlayer)
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.SEEK
                )
            }
        }

        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            // Only HTTP response code failures are surfaced here. A 404 on a live item shows the
            // item's offline message. Any other code passes null to onPlaybackError.
            if (error is HttpDataSource.InvalidResponseCodeException) {
                val message =
                    if (exoPlayerViewModel.currentPlayerItem?.isLive == true && error.responseCode == 404) {
                        exoPlayerViewModel.currentPlayerItem?.liveOfflineMessage
                    } else null
                agnoPlayerView.onPlaybackError(message)
                defaultAnalyticsEventListener.onEvent(Event.ErrorCode(error.responseCode), this@AgnoExoMediaPlayer)
                playerErrorListener.forEach {
                    it.onError(error)
                }
            }
        }

        override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
            debug(logLevel, TAG, "onPlayerStateChanged: $playbackState")
            // Buffering during an ad is not reported, and neither is buffering without an
            // ExoPlayer.
            if (playbackState == Player.STATE_BUFFERING && exoPlayer?.isPlayingAd == false) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.BUFFER
                )
            }
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
                agnoPlayerView.mediaChanged(exoPlayerViewModel.currentPlayerItem, getCurrentItemType(),
                    exoPlayerViewModel.agnoMediaPlayerSettings.getInPictureInPictureMode())
            }
            if (playbackState == Player.STATE_ENDED) {
                // Clearing this lets the next play of content send ContentPlay again.
                isContentPlayEventSent = false
                defaultAnalyticsEventListener.onEvent(Event.Ended(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.COMPLETE
                )
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    handleReadyState(eventTime.eventPlaybackPositionMs, playWhenReady)
                }

                Player.STATE_IDLE, Player.STATE_ENDED, Player.STATE_BUFFERING -> {
                    defaultAnalyticsEventListener.onEvent(Event.Waiting(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                }
            }
        }

        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            defaultAnalyticsEventListener.onEvent(Event.Error(message = error.message), this@AgnoExoMediaPlayer)
            // This follows the same rule as the cast listener. When isBehindLiveWindow holds, the
            // item is prepared again instead of being reported to listeners.
            if (isBehindLiveWindow(error)) {
                exoPlayerViewModel.currentPlayerItem?.let {
                    preparePlayerItem(it, true, false)
                }
            } else {
                agnoPlayerView.onPlaybackError()
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.STOP
                )
                playerErrorListener.forEach {
                    it.onError(error)
                }
            }
        }

        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            super.onVideoSizeChanged(eventTime, videoSize)
            // Resolution changes are reported as width x height, for example "1280x720", and only
            // outside ads.
            if (exoPlayer?.isPlayingAd == false) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.CHANGE_RES,
                    resolution = "${videoSize.width}x${videoSize.height}",
                )
            }
        }
    }

    /**
     * HTTP connects and reads time out after 8 s. Redirects between http and https are followed.
     */
    private val dataSourceFactory: DefaultDataSource.Factory by lazy {
        DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "Agno-Player"))
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
        )
    }

    /**
     * Copy-on-write sets allow listeners to be added or removed while an event is being
     * dispatched, and they ignore duplicate registrations.
     */
    private val analyticEventListeners = CopyOnWriteArraySet<AnalyticsEventListener>()
    private val playerStateListeners = CopyOnWriteArraySet<AgnoPlayerStateListener>()
    private val playerErrorListener = CopyOnWriteArraySet<AgnoErrorListener>()

    private val defaultAnalyticsEventListener = object : AnalyticsEventListener {
        // The holder passed in is ignored. Every listener receives this player as the holder.
        override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
            analyticEventListeners.forEach {
                it.onEvent(event, this@AgnoExoMediaPlayer)
            }
        }
    }

    private val defaultPlayerStateListener = object : AgnoPlayerStateListener {
        override fun onPlayerStateChange(state: Int) {
            playerStateListeners.forEach {
                it.onPlayerStateChange(state)
            }
        }
    }

    private val playerStateListener: Player.Listener = ExoPlayerStateListener(defaultPlayerStateListener)

    /**
     * Reading cimPlayer here creates the view model while this object is being constructed.
     */
    private val imaAdEventListener = AdEventListener(defaultAnalyticsEventListener, cimTracker, exoPlayerViewModel.cimPlayer, playerItemHolder = this)
    private val imaAdRequestEventListener = AdRequestEventListener(defaultAnalyticsEventListener, this)
    private val imaAdErrorListener = AdErrorListener(defaultAnalyticsEventListener, this)

    private val mainHandler = Handler(Looper.getMainLooper())

    private var ignoreUniquePlayEvent = false

    private val livestreamEventRunnable: Runnable = Runnable {
        currentPlayer?.let {
            if (it.isPlaying &&
                !it.isPlayingAd &&
                it.isCurrentMediaItemLive &&
                it.currentPosition > 0L
            ) {
                // The counter is 0 on the first qualifying run, so nothing is sent then. Below 60,
                // every value is sent (10, 20, 30, 40, 50). From 60 on, only multiples of 30 are
                // sent (60, 90, 120), so 70 and 80 are skipped.
                if (livestreamPinEventTimeInSeconds != 0) {
                    if (livestreamPinEventTimeInSeconds >= 60) {
                        if (livestreamPinEventTimeInSeconds % 30 == 0) {
                            thirtySecondsProgressEventChannel.postValue(
                                Event.ThirtySecondsProgress(livestreamPinEventTimeInSeconds)
                            )
                        }
                    } else {
                        thirtySecondsProgressEventChannel.postValue(
                            Event.ThirtySecondsProgress(livestreamPinEventTimeInSeconds)
                        )
                    }
                }
                // The counter advances by 10 only on runs where live content is actually playing
                // outside an ad. Pauses and ads therefore do not add to it.
                livestreamPinEventTimeInSeconds += 10
            }
        }
    }

    private val timerRunnable: Runnable = Runnable {
        currentPlayer?.let {
            if (it.isPlaying && it.isPlayingAd == false) {
                // Percentage of the content played, rounded to a whole number. For example, 45,000
                // ms of a 900,000 ms item gives 5. An unset or negative content duration gives a
                // result of 0 or less, and that sends no event.
                val currentProgress: Int = (it.currentPosition.toFloat() / it.contentDuration * 100f).roundToInt()
                // Only multiples of 5 are reported, and never for live items. The same percentage
                // can be posted on several runs in a row, so the channel is filtered through
                // distinctUntilChangedByName before it reaches listeners.
                if (it.isCurrentMediaItemLive.not() && currentProgress > 0 && currentProgress % 5 == 0) {
                    percentProgressEventChannel.postValue(Event.FivePercentProgress(currentProgress))
                }
                exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                    val id = playerItem.identifier
                    if (id != null) {
                        // The position is saved under the item identifier on every run while
                        // content plays. Items without an identifier are never saved.
                        progressPrefs.edit().putLong(id, it.currentPosition).apply()
                    }
                }
            }
            // Cast takes precedence over the ad, live and VOD checks. The type is posted on every
            // run, and distinctUntilChanged in init keeps repeated values from reaching the view.
            if (currentPlayer == castPlayer) {
                currentMediaType.postValue(CurrentMediaType.CAST_CONTENT)
            } else if (it.isPlayingAd == false) {
                if (it.isCurrentMediaItemLive) {
                    currentMediaType.postValue(CurrentMediaType.LIVE)
                    agnoPlayerView.updateTimelineForLive(exoPlayerViewModel.currentPlayerItem)
                } else {
                    currentMediaType.postValue(CurrentMediaType.VOD)
                }
            } else {
                currentMediaType.postValue(CurrentMediaType.ADS)
            }
        } ?: run {
            // Progress is only saved when the service is playing this same item.
            if (connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == exoPlayerViewModel.currentPlayerItem?.mediaId) {
                // A missing ad value counts as below zero, so progress is still saved.
                if ((connection.playingAds.value?.first ?: -1.0) < 0) {
                    exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                        val id = playerItem.identifier
                        if (id != null) {
                            val editor = progressPrefs.edit()
                            // Estimate the current position from the last reported playback state.
                            val position = connection.playbackState.value?.let { state ->
                                if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                                    val elapsedTime = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                                    (state.position + (elapsedTime * state.playbackSpeed)).toLong()
                                } else {
                                    state.position
                                }
                            } ?: 0L
                            editor.putLong(id, position).apply()
                        }
                    }
                }
            }
        }
    }

    private val visibilityThreshold = 0.9 // 90% threshold

    private var onFullScreenRequestedCallback: ((Boolean) -> Unit)? = null

    private var trackedCimdataForCurrentItem = false

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        autoPlayScrolled()
    }

    init {
        lifecycleOwner.lifecycle.addObserver(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    debug(logLevel, TAG, "ProcessLifecycleOwner onDestroy")
                    // When the process is destroyed, the player is released unless an audio file
                    // is playing with the audio player enabled, which leaves that playback
                    // running.
                    if (isPlayingAudioFileAndAudioPlayerEnabled().not()) {
                        release()
                    }
                    super.onDestroy(owner)
                }
            }
        )

        currentMediaType
            .distinctUntilChanged()
            .observe(lifecycleOwner, {
                viewAction.currentMediaTypeChanged(it)
            })

        percentProgressEventChannel
            .distinctUntilChangedByName()
            .observe(lifecycleOwner, {
                it?.let {
                    defaultAnalyticsEventListener.onEvent(it, this@AgnoExoMediaPlayer)
                }
            })

        thirtySecondsProgressEventChannel
            .distinctUntilChangedByName()
            .observe(lifecycleOwner, {
                it?.let {
                    defaultAnalyticsEventListener.onEvent(it, this@AgnoExoMediaPlayer)
                }
            })

        with(agnoPlayerView) {
            setControlHandler(viewAction)
            setTrackSelector(trackSelector)
            setOnBigPlayButtonClicked {
                play()
            }
        }
        miniPlayerView?.let {
            it.setControlHandler(viewAction)
        }
        exoPlayerViewModel.setAfterCurrentPlayerSet {
            if (exoPlayerViewModel.currentPlayerItem?.autoPlayOnlyInView == true &&
                exoPlayerViewModel.currentPlayerItem?.autoplay == true
            ) {
                // The listener is removed before it is added, so repeated item changes never
                // register it twice.
                agnoPlayerView.playerView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                agnoPlayerView.playerView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            } else {
                agnoPlayerView.playerView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
            }
        }

        // A null event means program data should be sent instead of a single event. This also
        // marks the data as tracked for the current item.
        connection.cimTrackingEvent.observe(lifecycleOwner, {
            if (it != null) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, it
                )
            } else {
                exoPlayerViewModel.currentPlayerItem?.let {itItem ->
                    cimTracker.onNewProgramData(
                        exoPlayerViewModel.cimPlayer,
                        exoPlayer,
                        itItem,
                        trackSelector
                    )
                    trackedCimdataForCurrentItem = true
                }
            }
        })

        connection.readyState.observe(lifecycleOwner, {
            handleReadyState(it.first, it.second)
        })

        connection.playAudioMediaId.observe(lifecycleOwner, {
            // While casting, a play request from the service only applies to the current cast
            // item. It is prepared again from the requested offset.
            if (currentPlayer == castPlayer) {
                exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                    if (playerItem.mediaId == it?.first) {
                        playerItem.startOffset = it?.second
                        preparePlayerItem(playerItem, playerItem.autoplay ?: false, false)
                    }
                }
            } else {
                // Otherwise the request goes back to the service, with a missing offset sent as 0.
                connection.playMediaId(it?.first, it?.second ?: 0)
            }
        })

        connection.pauseAudioMediaId.observe(lifecycleOwner, {
            if (currentPlayer == castPlayer) {
                // While casting, the pause position is kept in both the settings and the item's
                // startOffset, so a later prepare resumes from there.
                exoPlayerViewModel.agnoMediaPlayerSettings.setPlaybackPosition(castPlayer?.currentPosition ?: 0)
                getPlayerItem()?.startOffset = castPlayer?.currentPosition
                exoPlayerViewModel.agnoMediaPlayerSettings.setPlayWhenReady(false)
                currentPlayer?.playWhenReady = false
            } else {
                connection.transportControls.pause()
            }
        })
    }

    companion object {
        private val TAG = AgnoExoMediaPlayer::class.java.simpleName
    }
}
