/*
 * Wraps a local ExoPlayer and a Cast player behind AgnoMediaPlayer, and routes advanced audio-only
 * podcasts to a background media service through the service connection. An item passes from load
 * or reload through playerItemFetched and preparePlayerItem, where a podcast resume prompt may
 * pause the flow, into handlePlayerItem. handlePlayerItem either sends commands to the service or
 * builds a MediaItem, with optional IMA ads, and prepares whichever player is current. ExoPlayer,
 * Cast and service callbacks are turned into Event objects for the registered listeners and into
 * Gemius stream events. Playback settings live in a ViewModel, and a Timer posting to the main
 * thread saves progress and classifies the media type.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.SurfaceView
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import com.dratarel.agno.agnoplayer.BuildConfig
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdErrorListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdEventListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.dratarel.agno.agnoplayer.analytics.plugin.AgnoplayDataPluginAnalyticsListener
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.content.LicenseError
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.Chapter
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.model.PodcastResumeStrategy
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.data.model.media.MediaSource
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.extensions.getEnrichedVastUrl
import com.dratarel.agno.agnoplayer.extensions.isSameLiveMediaAsset
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgnoPlayerKoin
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.ExoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.exoplayer.cast.CastMediaItemConverter
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.stats.MuxStatsTracker
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerExpandedView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.player.ui.ViewAction
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.dratarel.agno.agnoplayer.util.distinctUntilChangedByName
import com.dratarel.agno.agnoplayer.util.exception
import com.dratarel.agno.agnoplayer.util.imageutil.DefaultImageLoader
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import com.dratarel.agno.agnoplayer.util.mimeType
import com.dratarel.agno.agnoplayer.util.observeOnce
import com.gemius.sdk.stream.Player.EventType.CHANGE_VOL
import com.gemius.sdk.stream.PlayerData
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource as ExoMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.gson.Gson
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.get
import timber.log.Timber

/**
 * The host builds the player and hands in its AgnoPlayerView (and the mini player view, if any).
 * getScreenSize is a function rather than a Point, so each call can return a fresh size.
 */
@Suppress("DEPRECATION")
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
    /**
     * Kotlin runs property initializers and init blocks in textual order. Because this block sits
     * above the connection property, Koin is started before that property's initializer calls
     * get().
     */
    init {
        // The library's own Koin must run before the first get() below.
        AgnoPlayerKoin.start(context)
    }
    /**
     * Comes from Koin. It is the route to the background media service: transport controls,
     * nowPlaying metadata, playback state, resume and seek commands, and the LiveData channels
     * observed in init. It is used whenever an advanced audio-only item plays there, or when no
     * local player exists.
     */
    private val connection: AgnoServiceConnection = get()

    // Chromecast
    private var castContext: CastContext? = try {
        // getSharedInstance can throw when Google Play services is missing or too old. The catch
        // turns that into a null castContext, and every Cast call in this class goes through
        // castContext?., so castPlayer also stays null.
        CastContext.getSharedInstance(context)
    } catch (e: Exception) {
        // Shown once, during construction. After this the player keeps working with local playback
        // only.
        Toast.makeText(context, "Failed to initialize chrome cast, please update google play services", Toast.LENGTH_SHORT).show()
        null
    }
    /**
     * One shared instance for every setAudioAttributes call. Only the handleAudioFocus flag varies
     * between calls: focus is dropped while muted and requested when audible and playing, in
     * handleReadyState, setVolume and the volume button.
     */
    private var audioAttributes: AudioAttributes =
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
            .build()
    /**
     * Built lazily by requireExoPlayer and set back to null by release and by handlePlayerItem
     * before each local load. For audio-only items it is the instance from ExoPlayerManager rather
     * than a player private to this class.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Kept so that updateChromeCastSupport can unregister the previous listener before registering
     * a new one. This keeps repeated item loads from stacking listeners on the CastContext.
     */
    private var castStateListener: CastStateListener? = null

    // Cast Player instance to send the internal analytics to correct call
    private var castPlayer: CastPlayer? = null

    /**
     * The player every command goes to: exoPlayer, castPlayer, or null before the first
     * setCurrentPlayer and after release. Comparisons such as currentPlayer == castPlayer decide
     * which branch the listeners, timer and volume code take.
     */
    private var currentPlayer: Player? = null
    /**
     * Set in onPause when content or an ad was playing. It is read and cleared in onResume, so
     * only playback that the app paused on backgrounding restarts on return.
     */
    private var pausedWhenEnteringBackground = false
    /**
     * True when playback was paused, or not started, because the view was scrolled out of sight.
     * autoplayOnlyInView only resumes playback that carries this mark. handleReadyState clears it
     * once playback is actually running.
     */
    private var pausedByScroll = false

    // Set while switching between the local player and the cast player.
    private var switchingPlayer = false
    /**
     * true after reload() and false after load(). While true, the UniquePlay analytics event is
     * not emitted, but isUniquePlayEventSent is still set, so the ready handlers behave the same
     * otherwise.
     */
    private var ignoreUniquePlayEvent = false
    /**
     * Guards the first-ready work (live seek and UniquePlay) so it happens once per item.
     * handlePlayerItem resets it only when called with uniquePlay = true.
     */
    private var isUniquePlayEventSent = false
    /**
     * Built on demand in handlePlayerItem and remembered together with
     * exoPlayerViewModel.currentAdsTag. releaseAdsLoader discards it when a unique item starts or
     * the VAST URL changes, so one loader serves one ad tag.
     */
    private var adsLoader: AgnoImaAdsLoader? = null

    /**
     * A single Timer carrying two fixed-rate tasks: progress every 500 ms and the live "still
     * watching" tick every 10 s. resetTimer cancels and replaces it, and release cancels it.
     */
    private var playerTimer: Timer? = null

    /**
     * Makes ContentPlay fire once per item, the first time content rather than an ad is playing.
     * It is reset by handlePlayerItem and by STATE_ENDED on the local player, so a replay after
     * the end reports ContentPlay again.
     */
    private var isContentPlayEventSent = false
    // Utility for collecting analytics data.
    private var statsTracker: StatsTracker? = null

    /**
     * Created by showExpandedPlayerView only when no view exists or the previous one is no longer
     * showing. onDestroy dismisses it.
     */
    private var agnoPlayerExpandedView: AgnoPlayerExpandedView? = null
    /**
     * Audio player settings
     */
    private var openAdvancedPlayerExpanded: Boolean = false

    /**
     * Passed into AgnoPlayerExpandedView when that view is constructed. A callback set later does
     * not reach an expanded view that is already open.
     */
    private var shareCallback: ((item: PlayerItem) -> Unit)? = null

    /**
     * Receives the requested full-screen state. The stored isFullScreen only changes when the host
     * calls onFullScreenChanged back.
     */
    private var onFullScreenRequestedCallback: ((isFullScreenRequested: Boolean) -> Unit)? = null

    // helper variable to track the livestream for the view event
    private var livestreamPinEventTimeInSeconds = 0

    /**
     * Program metadata is sent to the Gemius player once per item, from whichever ready path sees
     * content first. The flag is reset only when handlePlayerItem runs with uniquePlay = true.
     */
    private var trackedCimdataForCurrentItem: Boolean = false

    /**
     * Maps playerItem.identifier to a position in milliseconds. timerRunnable writes it while
     * playing; handlePodcastPromptStrategy, handlePlayerItem and onResume read it back, with -1
     * meaning nothing saved.
     */
    private val progressPrefs =
        context.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE)

    /**
     * Answers questions about the tracks currently chosen by trackSelector: subtitles, several
     * video resolutions, and audio-only content.
     */
    private val trackInfoResolver = TrackInfoResolver(context)
    /**
     * Attached only to the CastPlayer, in initializeCastPlayer. It mirrors analyticsListener, but
     * CastPlayer callbacks carry no EventTime, so positions are read from castPlayer directly,
     * with C.TIME_UNSET when it is null.
     */
    private val castPlayerEventListener = object : Player.Listener {
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only seek discontinuities are reported. Only Seeked is sent here, because the old
            // position is not read on this path.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                defaultAnalyticsEventListener.onEvent(
                    Event.Seeked(
                        position = castPlayer?.currentPosition ?: C.TIME_UNSET
                    ),
                    this@AgnoExoMediaPlayer
                )
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.SEEK
                )
            }
        }

        // This deprecated callback delivers playWhenReady and playbackState together. The
        // independent checks below all run in order for the same call, so one callback can emit
        // several events.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.BUFFER
                )
            }
            // Refreshes the view's media state whenever the Cast player holds media and wants to
            // play, including while buffering or after ending.
            if (playbackState != Player.STATE_IDLE && playWhenReady) {
                agnoPlayerView.mediaChanged(
                    exoPlayerViewModel.currentPlayerItem,
                    getCurrentItemType(),
                    exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode
                )
            }
            if (playbackState == Player.STATE_ENDED) {
                defaultAnalyticsEventListener.onEvent(
                    Event.Ended(
                        position = castPlayer?.currentPosition ?: C.TIME_UNSET
                    ),
                    this@AgnoExoMediaPlayer
                )
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.COMPLETE
                )
                // When cast content ends, the position is reset to 0 and the item is prepared
                // again with autoPlay false. On the cast branch of handlePlayerItem that leaves it
                // paused at the start, ready for another play. preparePlayerItem skips the podcast
                // prompt because currentPlayer is a CastPlayer.
                if (currentPlayer == castPlayer) {
                    exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = 0
                    exoPlayerViewModel.currentPlayerItem?.let {
                        preparePlayerItem(it, false, false)
                    }
                }
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    // First ready state for this item. A live item is moved to its default
                    // position before UniquePlay is reported.
                    if (!isUniquePlayEventSent) {
                        currentPlayer?.let {
                            if (it.isCurrentMediaItemLive) {
                                currentPlayer?.seekToDefaultPosition()
                            }
                        }
                        if (!ignoreUniquePlayEvent) {
                            defaultAnalyticsEventListener.onEvent(Event.UniquePlay(), this@AgnoExoMediaPlayer)
                        }
                        isUniquePlayEventSent = true
                    }
                    // exoPlayer?.isPlayingAd == false is true only when exoPlayer is non-null and
                    // not in an ad. With no local player the Gemius program data is not sent from
                    // here.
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
                    // ContentPlay needs the Cast player to be actually playing with playWhenReady
                    // set. resetLiveStreamEventValues restarts the live "still watching" counter
                    // from 0 at that moment.
                    if (!isContentPlayEventSent && playWhenReady && castPlayer?.isPlaying == true && exoPlayer?.isPlayingAd == false) {
                        resetLiveStreamEventValues()
                        defaultAnalyticsEventListener.onEvent(Event.ContentPlay(), this@AgnoExoMediaPlayer)
                        isContentPlayEventSent = true
                    }
                    if (castPlayer?.isPlaying == true) {
                        agnoPlayerView.removeOverlay()
                        defaultAnalyticsEventListener.onEvent(
                            Event.Playing(
                                position = castPlayer?.currentPosition ?: C.TIME_UNSET
                            ),
                            this@AgnoExoMediaPlayer
                        )
                    }
                    // Copies the Cast player's playWhenReady into the shared settings, so single
                    // taps and later loads see the cast device's real intent.
                    exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = playWhenReady
                    if (playWhenReady) {
                        defaultAnalyticsEventListener.onEvent(
                            Event.Play(
                                position = castPlayer?.currentPosition ?: C.TIME_UNSET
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
                                position = castPlayer?.currentPosition ?: C.TIME_UNSET
                            ),
                            this@AgnoExoMediaPlayer
                        )
                        cimTracker.onNewProgramEvent(
                            exoPlayerViewModel.cimPlayer,
                            exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.PAUSE
                        )
                    }
                }

                // Idle and ended are both reported as Waiting on the cast path. Ended has already
                // emitted Ended above, so it produces both events.
                Player.STATE_IDLE, Player.STATE_ENDED -> {
                    defaultAnalyticsEventListener.onEvent(
                        Event.Waiting(
                            position = castPlayer?.currentPosition ?: C.TIME_UNSET
                        ),
                        this@AgnoExoMediaPlayer
                    )
                }

                Player.STATE_BUFFERING -> {
                    defaultAnalyticsEventListener.onEvent(
                        Event.Waiting(
                            position = castPlayer?.currentPosition ?: C.TIME_UNSET
                        ),
                        this@AgnoExoMediaPlayer
                    )
                }
            }
        }

        // A BehindLiveWindowException somewhere in the cause chain is recovered by preparing the
        // current item again with autoPlay true and uniquePlay false, so UniquePlay and the ads
        // loader are kept. Any other error shows the error view, sends Gemius STOP and notifies
        // every error listener.
        override fun onPlayerError(error: PlaybackException) {
            defaultAnalyticsEventListener.onEvent(Event.Error(message = error.message), this@AgnoExoMediaPlayer)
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

    /**
     * Posted from timerRunnable every 500 ms. The observer in init applies distinctUntilChanged,
     * so the view only hears about real changes, for example VOD to ADS when a preroll starts.
     */
    private val currentMediaType = MutableLiveData<CurrentMediaType>(CurrentMediaType.VOD)
    /**
     * One selector is shared by the non-audio ExoPlayer, the player view, TrackInfoResolver and
     * CimTracker, so they all read the same track choices.
     */
    private val trackSelector = DefaultTrackSelector(context)
    private val cimTracker =
        CimTracker(trackInfoResolver, mediaSourceResolver, context)
    private val imageLoader: ImageLoader = DefaultImageLoader(context)

    // Media Session Connector
    private val mediaSession: MediaSessionCompat = MediaSessionCompat(context, context.packageName).apply {
        // Play and pause from the system media session (lock screen, headset) go through this
        // class's play() and pause(). That keeps the ViewModel's playWhenReady in step with the
        // player.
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
    /**
     * The player is attached in requireExoPlayer and detached with setPlayer(null) in release, on
     * the path that fully releases the player.
     */
    private val mediaSessionConnector = MediaSessionConnector(mediaSession)

    /**
     * The one control handler shared by agnoPlayerView and miniPlayerView. Every UI gesture and
     * button ends up in the methods below.
     */
    private val viewAction = object : ViewAction {
        override fun onSingleTap() {
            // Toggles on the stored playWhenReady rather than isPlaying. A tap while buffering
            // with playWhenReady set therefore pauses instead of trying to play again.
            if (exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady) {
                pause()
            } else {
                play()
            }
        }

        override fun onDoubleTap() {
            // Double-tap gestures are enabled only by the item's keyboardControls flag. When it is
            // false or there is no item, all three double-tap actions do nothing.
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                onFullScreenButtonClicked()
            }
        }

        override fun onDoubleTapRight() {
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                exoPlayer?.let {
                    // Jumps forward 10 s only if the target stays before the duration. With
                    // position 55 000 and duration 60 000 the target 65 000 is not below 60 000,
                    // so nothing happens. An unset duration, which is negative, also blocks the
                    // jump.
                    if (it.currentPosition + DEFAULT_SEEK_VALUE < it.duration) {
                        it.seekTo(it.currentPosition + DEFAULT_SEEK_VALUE)
                        // The 10 given to the view is DEFAULT_SEEK_VALUE in seconds.
                        agnoPlayerView.onQuickSeek(true, 10)
                    }
                }
            }
        }

        override fun onDoubleTapLeft() {
            if (exoPlayerViewModel.currentPlayerItem?.keyboardControls == true) {
                exoPlayer?.let {
                    // Jumps back 10 s only if the result is strictly positive. From 5 000 the
                    // target would be -5 000, and from exactly 10 000 it would be 0; both are
                    // ignored, so the gesture never clamps to the start.
                    if (it.currentPosition - DEFAULT_SEEK_VALUE > 0) {
                        it.seekTo(it.currentPosition - DEFAULT_SEEK_VALUE)
                        agnoPlayerView.onQuickSeek(false, 10)
                    }
                }
            }
        }

        override fun onFullScreenButtonClicked() {
            // The requested state is the opposite of the stored one. The stored value is updated
            // only when the host calls onFullScreenChanged, so repeated taps without that call
            // keep requesting the same state.
            val isFullScreen = exoPlayerViewModel.agnoMediaPlayerSettings.isFullScreen.not()
            agnoPlayerView.onFullScreenChanged(isFullScreen)
            onFullScreenRequestedCallback?.invoke(isFullScreen)
        }

        override fun onVolumeButtonClicked() {
            // The local branch also catches a null currentPlayer, in which case the safe cast
            // gives null and nothing changes. Muting gives up audio focus, and unmuting requests
            // it only while playing. The onVolumeChanged listener then reports Mute or UnMute.
            if (currentPlayer == null || currentPlayer is ExoPlayer) {
                (currentPlayer as? ExoPlayer)?.let { player ->
                    val newVolume: Float
                    if (player.volume > 0f) {
                        player.setAudioAttributes(audioAttributes, false)
                        newVolume = 0f
                    } else {
                        player.setAudioAttributes(audioAttributes, isPlaying())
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

        // The Cast button is shown only when a CastContext exists, devices are present, and the
        // current item has chromecastEnabled set.
        override fun currentMediaTypeChanged(mediaType: CurrentMediaType) {
            agnoPlayerView.currentMediaTypeChanged(
                mediaType,
                exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode,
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
            // Stops the local player, then stops the service through its transport controls and
            // clears its playback state, so neither path keeps the item playing.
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
            // Only reports the analytics event; no player state changes here.
            defaultAnalyticsEventListener.onEvent(Event.CollapseExpandedPlayerToMiniPlayerClicked(), this@AgnoExoMediaPlayer)
        }
        // endregion
    }

    /**
     * Scoped to viewModelStoreOwner. A non-null sessionKey gives each key its own ViewModel, so
     * several players in one owner keep separate settings; without a key there is one per owner.
     * imaAdEventListener reads cimPlayer during construction, which forces this lazy value then.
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

    /**
     * Filled with postValue from main-handler runnables. The observer in init passes values
     * through distinctUntilChangedByName before they reach the analytics listeners.
     */
    private val percentProgressEventChannel = MutableLiveData<Event>()

    /**
     * Filled by livestreamEventRunnable and observed in init through distinctUntilChangedByName,
     * like the percent channel.
     */
    private val thirtySecondsProgressEventChannel = MutableLiveData<Event>()

    /**
     * Added to each ExoPlayer built by requireExoPlayer. release removes it explicitly when the
     * shared audio instance is kept alive, so a later owner of that instance does not report into
     * this object.
     */
    private val analyticsListener: AnalyticsListener = object : AnalyticsListener {
        override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
            if (isPlaying) {
                defaultAnalyticsEventListener.onEvent(Event.Play(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                // Gemius play and pause events are sent only for content. Ad playback is reported
                // through imaAdEventListener.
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
            // A seek emits Seeking with the old position and then Seeked with the new one,
            // followed by a Gemius SEEK event.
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
            // Only HTTP status failures are reported here. Other load errors are left to the
            // player's own error handling and onPlayerError.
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
            if (playbackState == Player.STATE_BUFFERING && exoPlayer?.isPlayingAd == false) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.BUFFER
                )
            }
            // Unlike the Cast listener, ended is excluded here, so a finished local item does not
            // refresh the view as if it were playing.
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
                agnoPlayerView.mediaChanged(exoPlayerViewModel.currentPlayerItem, getCurrentItemType(),
                    exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode)
            }
            // Clearing isContentPlayEventSent on end makes a replay from the end report
            // ContentPlay again.
            if (playbackState == Player.STATE_ENDED) {
                isContentPlayEventSent = false
                defaultAnalyticsEventListener.onEvent(Event.Ended(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.COMPLETE
                )
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    // The ready handling is shared with connection.readyState, so local and
                    // service playback run the same first-play and ContentPlay logic.
                    handleReadyState(eventTime.eventPlaybackPositionMs, playWhenReady)
                }

                Player.STATE_IDLE, Player.STATE_ENDED, Player.STATE_BUFFERING -> {
                    defaultAnalyticsEventListener.onEvent(Event.Waiting(position = eventTime.eventPlaybackPositionMs), this@AgnoExoMediaPlayer)
                }
            }
        }

        // Same recovery rule as the Cast listener: behind-live-window errors re-prepare the item
        // with autoplay, and anything else is shown and reported to the error listeners.
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            defaultAnalyticsEventListener.onEvent(Event.Error(message = error.message), this@AgnoExoMediaPlayer)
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

        // Resolution is sent as width x height, for example "1280x720". Changes while an ad plays
        // are not reported.
        override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
            super.onVideoSizeChanged(eventTime, videoSize)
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
     * Lazy and reused by every media source factory. The HTTP factory uses a fixed user agent, 8 s
     * connect and read timeouts, and follows redirects across http and https. DefaultDataSource
     * serves local schemes itself and uses this HTTP factory for network URIs.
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

    // Analytics event listeners
    private val analyticEventListeners = CopyOnWriteArraySet<AnalyticsEventListener>()
    /**
     * CopyOnWriteArraySet allows listeners to be added or removed while an event is being fanned
     * out, and ignores duplicates.
     */
    private val playerStateListeners = CopyOnWriteArraySet<AgnoPlayerStateListener>()
    /**
     * Notified for playback errors, HTTP load errors and failed item fetches.
     */
    private val playerErrorListener = CopyOnWriteArraySet<AgnoErrorListener>()

    /**
     * Fan-out point for every analytics event. It ignores the holder it is given and always passes
     * this player, so listeners read the item through this object.
     */
    private val defaultAnalyticsEventListener = object : AnalyticsEventListener {
        override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
            analyticEventListeners.forEach {
                it.onEvent(event, this@AgnoExoMediaPlayer)
            }
        }
    }

    /**
     * Fan-out for player state changes. ExoPlayerStateListener feeds it from whichever player is
     * current.
     */
    private val defaultPlayerStateListener = object : AgnoPlayerStateListener {
        override fun onPlayerStateChange(state: Int) {
            playerStateListeners.forEach {
                it.onPlayerStateChange(state)
            }
        }
    }

    /**
     * Added to each player in setCurrentPlayer, so both local and cast playback report state.
     */
    private val playerStateListener: Player.Listener = ExoPlayerStateListener(defaultPlayerStateListener)

    /**
     * Added to each current player. It only acts while casting, letting the ViewModel refresh the
     * view when the receiver moves to another item. Non-null errors are logged.
     */
    private val mediaTransitionListener =
        object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (currentPlayer is CastPlayer) {
                    exoPlayerViewModel.updateCastMediaTransition(agnoPlayerView)
                }
            }

            override fun onPlayerErrorChanged(error: PlaybackException?) {
                if (error != null) {
                    Timber.e(error.cause)
                }
            }
        }

    /**
     * Built during construction, when exoPlayerViewModel.cimPlayer comes from a fresh or restored
     * ViewModel. configureCim later assigns the current Gemius player to it, and requireExoPlayer
     * gives it the ExoPlayer.
     */
    private val imaAdEventListener = AdEventListener(defaultAnalyticsEventListener, cimTracker, exoPlayerViewModel.cimPlayer, playerItemHolder = this)
    private val imaAdRequestEventListener = AdRequestEventListener(defaultAnalyticsEventListener, this)
    private val imaAdErrorListener = AdErrorListener(defaultAnalyticsEventListener, this)

    /**
     * Timer tasks run on a background thread, so they post their runnables here and the players,
     * views and LiveData are touched only from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs every 10 s. While live content (not an ad) plays past position 0, the counter grows by
     * 10 each tick. Values 10 to 50 are posted every time; from 60 on, only multiples of 30 (60,
     * 90, 120…) are posted. The 0 tick posts nothing. ContentPlay resets the counter.
     */
    private val livestreamEventRunnable: Runnable = Runnable {
        currentPlayer?.let {
            if (it.isPlaying &&
                !it.isPlayingAd &&
                it.isCurrentMediaItemLive &&
                it.currentPosition > 0L
            ) {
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
                livestreamPinEventTimeInSeconds += 10
            }
        }
    }

    /**
     * Runs every 500 ms. Progress is rounded to a whole percent: position 30 000 over
     * contentDuration 600 000 gives 5, which is posted. Live items and unknown durations, which
     * give a non-positive value, post nothing. The same percentage can be posted on several ticks
     * in a row.
     */
    private val timerRunnable: Runnable = Runnable {
        currentPlayer?.let {
            if (it.isPlaying && it.isPlayingAd == false) {
                val currentProgress: Int = (it.currentPosition.toFloat() / it.contentDuration * 100f).roundToInt()
                if (it.isCurrentMediaItemLive.not() && currentProgress > 0 && currentProgress % 5 == 0) {
                    percentProgressEventChannel.postValue(Event.FivePercentProgress(currentProgress))
                }
                exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                    val id = playerItem.identifier
                    if (id != null) {
                        // While content plays, the current position is written under the item's
                        // identifier on every tick. Items without an identifier are not saved.
                        progressPrefs.edit().putLong(id, it.currentPosition).apply()
                    }
                }
            }
            // Classifies what is on screen for currentMediaType: CAST_CONTENT when casting,
            // otherwise ADS, LIVE or VOD from the local player. A LIVE result also refreshes the
            // view's live timeline.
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
            // With no local player, progress is saved only when the service's now-playing media id
            // matches the current item.
            if (connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == exoPlayerViewModel.currentPlayerItem?.mediaId) {
                // A first value below 0, or no value, which defaults to -1.0, means the service is
                // not playing an ad, so the content position can be stored.
                if ((connection.playingAds.value?.first ?: -1.0) < 0) {
                    exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                        val id = playerItem.identifier
                        if (id != null) {
                            val editor = progressPrefs.edit()
                            // Estimate the current position from the last reported playback state.
                            val position = connection.playbackState.value?.let { state ->
                                if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                                    // While playing, the position is extrapolated from the last
                                    // report. For example, position 40 000, last update 2 000 ms
                                    // ago and speed 1.5 give 40 000 + 3 000 = 43 000. A paused
                                    // state stores its reported position, and no state stores 0.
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

    /**
     * If the height visible is < [visibilityThreshold] treat it as NOT visible.
     */
    private val visibilityThreshold = 0.9 // 90% threshold

    /**
     * Registered on the player view only while the current item has both autoPlayOnlyInView and
     * autoplay, through the hook set in init.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        autoPlayScrolled()
    }

    /**
     * Runs after every property above it has been initialised, so the channels, listeners and
     * viewAction it wires up already exist.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(this)

        // Process-wide destruction releases the player unless an audio podcast is playing through
        // the audio player, which keeps running past the UI.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    debug(logLevel, TAG, "ProcessLifecycleOwner onDestroy")
                    if (isPlayingAudioFileAndAudioPlayerEnabled().not()) {
                        release()
                    }
                    super.onDestroy(owner)
                }
            }
        )

        // distinctUntilChanged keeps the 500 ms ticks from pushing the same media type to the view
        // again and again.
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

        // Connects the view's controls, track selection and big play button to this player before
        // any item is loaded.
        with(agnoPlayerView) {
            setControlHandler(viewAction)
            setTrackSelector(trackSelector)
            setOnBigPlayButtonClicked {
                play()
            }
        }
        miniPlayerView?.setControlHandler(viewAction)
        // Runs after the ViewModel's current player changes. Removing before adding keeps at most
        // one scroll listener registered when the hook fires repeatedly.
        exoPlayerViewModel.setAfterCurrentPlayerSet {
            if (exoPlayerViewModel.currentPlayerItem?.autoPlayOnlyInView == true &&
                exoPlayerViewModel.currentPlayerItem?.autoplay == true
            ) {
                agnoPlayerView.playerView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                agnoPlayerView.playerView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            } else {
                agnoPlayerView.playerView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
            }
        }

        // A non-null event from the service is forwarded as a Gemius event. null asks for the
        // item's program data instead, which also marks it as tracked.
        connection.cimTrackingEvent.observe(lifecycleOwner, {
            if (it != null) {
                cimTracker.onNewProgramEvent(
                    exoPlayerViewModel.cimPlayer,
                    exoPlayerViewModel.currentPlayerItem, castPlayer, it
                )
            } else {
                exoPlayerViewModel.currentPlayerItem?.let { item ->
                    cimTracker.onNewProgramData(
                        exoPlayerViewModel.cimPlayer,
                        exoPlayer,
                        item,
                        trackSelector
                    )
                    trackedCimdataForCurrentItem = true
                }
            }
        })

        // The service reports its ready state as a pair of position and playWhenReady and goes
        // through the same handleReadyState as local playback.
        connection.readyState.observe(lifecycleOwner, {
            handleReadyState(it.first, it.second)
        })

        // A play request for a media id. While casting, a matching local item gets the requested
        // offset and is re-prepared on the Cast player. Otherwise the request is forwarded to the
        // service, with a missing offset treated as 0.
        connection.playAudioMediaId.observe(lifecycleOwner, {
            if (currentPlayer is CastPlayer) {
                exoPlayerViewModel.currentPlayerItem?.let { playerItem ->
                    if (playerItem.mediaId == it?.first) {
                        playerItem.startOffset = it?.second
                        preparePlayerItem(playerItem, playerItem.autoplay ?: false, false)
                    }
                }
            } else {
                connection.playMediaId(it?.first, it?.second ?: 0)
            }
        })

        // While casting, a pause request saves the Cast position both as the stored playback
        // position and as the item's startOffset before pausing, so a later play resumes there.
        connection.pauseAudioMediaId.observe(lifecycleOwner, {
            if (currentPlayer is CastPlayer) {
                exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = castPlayer?.currentPosition ?: 0
                exoPlayerViewModel.currentPlayerItem?.startOffset = castPlayer?.currentPosition
                exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = false
                currentPlayer?.playWhenReady = false
            } else if (it != null) { // the LiveData's initial null is no request
                connection.transportControls.pause()
            }
        })
    }

    override val playerItem: PlayerItem?
        get() = exoPlayerViewModel.getCurrentPlayerItem()?.copy()

    /**
     * Called for local READY and for the service's ready state. Audio focus is requested only when
     * the ExoPlayer volume is above 0, so a muted autoplay does not take focus from other apps.
     */
    private fun handleReadyState(
        playbackPosition: Long,
        playWhenReady: Boolean,
    ) {
        exoPlayer?.setAudioAttributes(audioAttributes, (exoPlayer?.volume ?: 0f) > 0f)
        // isPlayingAd == false can only be true when exoPlayer is non-null, which keeps the !!
        // below from throwing.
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
        // On the first ready-and-playing state, a live item is moved to contentDuration in its
        // current media item, the far end of its window, before UniquePlay is counted. A missing
        // player uses index 0 and position 0.
        if (!isUniquePlayEventSent && playWhenReady) {
            if (currentPlayer?.isCurrentMediaItemLive == true) {
                currentPlayer?.seekTo(
                    currentPlayer?.currentMediaItemIndex ?: 0,
                    currentPlayer?.contentDuration ?: 0,
                )
            }
            if (!ignoreUniquePlayEvent) defaultAnalyticsEventListener.onEvent(Event.UniquePlay(), this)
            isUniquePlayEventSent = true
        }
        // ContentPlay waits until the ExoPlayer is really playing content and not an ad, so a
        // ready state during a preroll does not count.
        if (!isContentPlayEventSent && playWhenReady) {
            if (exoPlayer?.isPlaying == true && exoPlayer?.isPlayingAd == false) {
                resetLiveStreamEventValues()

                defaultAnalyticsEventListener.onEvent(Event.ContentPlay(), this)
                isContentPlayEventSent = true
            }
        }

        // Actual playback clears the scroll-pause mark and removes the overlay.
        if (exoPlayer?.isPlaying == true) {
            pausedByScroll = false
            agnoPlayerView.removeOverlay()

            defaultAnalyticsEventListener.onEvent(
                Event.Playing(
                    position = playbackPosition,
                ),
                this@AgnoExoMediaPlayer,
            )
        }

        // set the subtitle enable or disable button
        agnoPlayerView.setSubtitleAvailable(trackInfoResolver.hasSubtitle(trackSelector))
        // The subtitle and resolution controls are refreshed on every ready state, since the
        // available tracks can change with each item.
        agnoPlayerView.setMultipleResolution(trackInfoResolver.hasMultipleVideoResolution(trackSelector))
    }

    /**
     * A getter, so each player built gets a new factory. The ads-loader lambda reads the adsLoader
     * field when ads are requested, so a loader created after the player still serves them.
     * Advanced audio-only podcasts get no ad view group.
     */
    private val mediaSourceFactory: ExoMediaSource.Factory
        get() = DefaultMediaSourceFactory(dataSourceFactory)
            .setLocalAdInsertionComponents(
                { _ -> adsLoader },
                {
                    if (isPlayingAudioFileAndAudioPlayerEnabled() && exoPlayerViewModel.getCurrentPlayerItem()
                            ?.podcastFeature == PodcastFeature.ADVANCED
                    ) {
                        null
                    } else {
                        agnoPlayerView.playerView.adViewGroup
                    }
                },
            )

    /**
     * Visible fraction = globally visible height / measured height. At measured height 500, a
     * visible 450 gives 0.9 and counts as visible, while 440 gives 0.88 and does not. A view not
     * laid out yet, with height 0, counts as not visible.
     */
    private fun isPlayerVisibleOnScreen(): Boolean {
        val contentViewRect = Rect()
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

    /**
     * Only playback this method paused itself, marked by pausedByScroll, is restarted when the
     * view comes back. Playback the user paused stays paused.
     */
    private fun autoplayOnlyInView(isVisible: Boolean) {
        if (isVisible) {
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

    /**
     * Same classification as timerRunnable, but returns null when there is no player. ADS is the
     * result whenever isPlayingAd is not false.
     */
    private fun getCurrentItemType(): CurrentMediaType? =
        when {
            currentPlayer != null -> {
                when {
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

    /**
     * The expanded view needs the context to be an Activity, and the cast throws otherwise. It
     * receives the current item, the connection and shareCallback as they are at creation time.
     */
    private fun showExpandedPlayerView() {
        if (agnoPlayerExpandedView == null || agnoPlayerExpandedView?.isShowing() == false) {
            agnoPlayerExpandedView =
                AgnoPlayerExpandedView(
                    context as Activity,
                    viewAction,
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

    /**
     * A non-source ExoPlaybackException is rejected at once. Other exceptions have their whole
     * cause chain searched for BehindLiveWindowException.
     */
    private fun isBehindLiveWindow(e: PlaybackException): Boolean {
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

    /**
     * Handles refreshed live metadata. An offline live item stops playback and shows the offline
     * message. A different stream, or an idle player, is reloaded and keeps playing if it was
     * playing or autoplays. The same stream already loaded is left alone.
     */
    private fun updateLiveMediaPlayerState(mediaAssetResource: DataResource<PlayerItem>) {
        when (mediaAssetResource) {
            is DataResource.Success -> {
                val result = mediaAssetResource.data
                val isPlaying = isPlaying()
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
                                    // "Same stream" means one of the item's adaptive sources
                                    // equals the URI of the media item now loaded in the
                                    // ExoPlayer. With no ExoPlayer the comparison fails and the
                                    // asset is reloaded.
                                    it.src == exoPlayer?.currentMediaItem?.localConfiguration?.uri.toString()
                                } == true &&
                            exoPlayerViewModel.getCurrentPlayerItem()?.isSameLiveMediaAsset(result) == true

                    if (!isSameLiveMediaAsset || currentPlayer?.playbackState == Player.STATE_IDLE) {
                        debug(logLevel, TAG, "Reload the new live media asset")
                        agnoPlayerView.onMediaLoaded(result, lifecycleOwner, result.autoplay == false)
                        // uniquePlay is false, so the refresh keeps the current analytics flags
                        // and the ads loader.
                        preparePlayerItem(result, result.autoplay == true || isPlaying, false)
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

    // region player event listener
    private fun playerItemFetched(
        mediaAssetResource: DataResource<PlayerItem>,
        shouldStopPlayer: Boolean
    ) {
        // Observers of the previous item's live data are removed first, so a new item never keeps
        // an old live timer running.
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
                // The local player and the service are both stopped before a new item starts, so
                // the old item cannot keep playing underneath it.
                currentPlayer?.stop()
                currentPlayer?.clearMediaItems()
                connection.transportControls.stop()
            }

            newPlayerConfigIsLoaded(playerItem)

            if (playerItem.containsPlayableData()) {
                // Live items start the ViewModel's refresh timer and feed each refreshed asset
                // into updateLiveMediaPlayerState.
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
                    agnoPlayerView.showLiveOfflineMessage(playerItem, lifecycleOwner)
                } else {
                    // With shouldStopPlayer true, the preroll screen appears only for autoplay ==
                    // false. When restoring, shouldStopPlayer false, it never appears.
                    agnoPlayerView.onMediaLoaded(
                        playerItem,
                        lifecycleOwner,
                        // Show the preroll screen whenever we are actually loading a new PlayerItem opposed to just
                        // re-instating the previous one.
                        showPrerollScreen = if (shouldStopPlayer) playerItem.autoplay == false else false
                    )
                    // Initialize playback
                    val startPlayback = if (shouldStopPlayer) playerItem.autoplay ?: true else true
                    // startPlayback: load() with autoplay null or true plays, and with false
                    // waits. A restore always plays. reload() of an autoplay item passes
                    // shouldStopPlayer false, so it plays; of a non-autoplay item, it waits behind
                    // the preroll screen.
                    preparePlayerItem(playerItem, startPlayback, true)
                }
            } else {
                // An item with neither a source nor a URL is logged, not thrown, and the loader is
                // still hidden below.
                val exception = IllegalStateException("PlayerItem has both invalid source and invalid url")
                exception.fillInStackTrace()
                exception(logLevel, TAG, exception)
            }
            hideLoaderAnimation()
        } else if (mediaAssetResource is DataResource.Error) {
            // A failed fetch is logged, shown in the view with its message, and reported both as
            // an analytics Error and to the error listeners.
            exception(logLevel, TAG, mediaAssetResource.error)
            agnoPlayerView.onPlaybackError(mediaAssetResource.message)
            defaultAnalyticsEventListener.onEvent(
                Event.Error(message = mediaAssetResource.error.message),
                this
            )
            playerErrorListener.forEach {
                it.onError(mediaAssetResource.error)
            }
        } else if (mediaAssetResource is DataResource.Loading) {
            // While the asset is loading, only the loader animation and the view's loading state
            // change.
            showLoaderAnimation()
            agnoPlayerView.mediaLoading()
        }
    }

    /**
     * Re-applies every per-item integration: view config, Mux stats, the data plugin, the Cast
     * player and its availability, the Gemius player, and the mini player's item.
     */
    private fun newPlayerConfigIsLoaded(playerItem: PlayerItem) {
        debug(logLevel, TAG, "New player config is loaded:  ${playerItem.brandName} - ${playerItem.mediaId}")
        agnoPlayerView.applyConfigForPlayerItem(playerItem)
        configureMux(playerItem)
        configureAgnoplayDataPlugin(playerItem)
        castPlayer = initializeCastPlayer()
        updateChromeCastSupport()
        configureCim()
        miniPlayerView?.setPlayerItem(playerItem)

        // Advanced audio-only podcasts hide the video content area; every other item shows it.
        agnoPlayerView.showOrHideContent(
            !(playerItem.podcastFeature == PodcastFeature.ADVANCED && playerItem.audioOnly == true)
        )
    }
    // endregion
    // region - Listeners
    override fun addAnalyticsListener(analyticsEventListener: AnalyticsEventListener) {
        // Also registered with the service connection, so events from service playback reach the
        // same listener. Removal below mirrors both.
        this.analyticEventListeners.add(analyticsEventListener)
        connection.add(analyticsEventListener)
    }

    override fun removeAnalyticsListener(analyticsEventListener: AnalyticsEventListener) {
        this.analyticEventListeners.remove(analyticsEventListener)
        connection.remove(analyticsEventListener)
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

    private fun requireExoPlayer(): ExoPlayer {
        // Audio-only items take the player from ExoPlayerManager. All other items get a player
        // private to this object, built with the shared trackSelector and an ads-aware media
        // source factory.
        if (exoPlayer == null) {
            // Audio-only items use the shared player instance
            exoPlayer = if (exoPlayerViewModel.currentPlayerItem?.audioOnly == true) {
                ExoPlayerManager.getPlayerInstance(context, this@AgnoExoMediaPlayer.mediaSourceFactory)
            } else {
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(this@AgnoExoMediaPlayer.mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build()
            }

            exoPlayer?.apply {
                // The stored volume starts at the new player's volume, so the first
                // onVolumeChanged compares against a real value.
                exoPlayerViewModel.agnoMediaPlayerSettings.volume = volume

                addListener(object : Player.Listener {

                    override fun onVolumeChanged(volume: Float) {
                        super.onVolumeChanged(volume)
                        agnoPlayerView.volumeChanged(volume)
                        // Mute is sent when the volume drops to 0 from a positive stored value,
                        // for example 1.0 to 0. UnMute is sent when the stored value was 0. The
                        // stored value is updated after the check.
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
                        exoPlayerViewModel.agnoMediaPlayerSettings.volume = volume
                        // Gemius receives the volume as a percentage: 0.5 becomes 50 and 1.0
                        // becomes 100.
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
                // Listener methods the ExoPlayer instance does not have resolve to this class, so
                // these calls reach the enclosing class's properties.
                addAnalyticsListener(this@AgnoExoMediaPlayer.analyticsListener)

                // Pause playback when the audio output becomes noisy (e.g. headphones are unplugged).
                setHandleAudioBecomingNoisy(true)
                // Audio focus starts off here. handleReadyState turns it on once the player is
                // ready with a volume above 0.
                setAudioAttributes(this@AgnoExoMediaPlayer.audioAttributes, false)
                // Set up player timers
                resetTimer()
                // Set reference to player view
                agnoPlayerView.setPlayer(this)
                // The new player is handed to the mini player, the ads loader and the media
                // session, so every surface and control drives the same instance.
                miniPlayerView?.setPlayerItem(this@AgnoExoMediaPlayer.exoPlayerViewModel.currentPlayerItem)
                // Assign player to mini player view
                miniPlayerView?.setPlayer(this)
                // Assign player to ima ad loader
                adsLoader?.setPlayer(this)
                // Assign player to media session connector
                mediaSessionConnector.setPlayer(this)
                // Enable media session
                mediaSession.isActive = true
                // Lets the ad event listener query the player that is actually playing the ads.
                imaAdEventListener.setExoPlayer(this)
            }
        }
        // Safe, because exoPlayer was assigned above whenever it was null.
        return exoPlayer!!
    }

    private fun resetLiveStreamEventValues() {
        livestreamPinEventTimeInSeconds = 0
    }

    /**
     * Cancelling first ensures only one pair of tasks exists. Both tasks fire at once (delay 0),
     * then every 500 ms and every 10 000 ms.
     */
    private fun resetTimer() {
        playerTimer?.cancel()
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
        // -1 without a player. contentDuration excludes ad breaks.
        return currentPlayer?.contentDuration ?: -1
    }

    /**
     * With no local player, an audio item reports the position derived from the service's playback
     * state. Anything else gives -1.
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
        // Only an ended item seeks back to its startOffset, or 0 when there is none, before
        // playWhenReady is set; after a pause playback resumes where it stopped.
        if (currentPlayer?.playbackState == Player.STATE_ENDED) currentPlayer?.seekTo(playerItem?.startOffset ?: 0L)
        // Stored before it is applied, so a player made current later picks up the same intent.
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = true
        currentPlayer?.playWhenReady = exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady
    }

    override fun pause() {
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = false
        currentPlayer?.playWhenReady = false
    }

    /**
     * Stopping also clears the stored playWhenReady, so a following player switch or load does not
     * start playback by itself.
     */
    override fun stop() {
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = false
        currentPlayer?.stop()
    }

    override fun seekTo(positionMilliseconds: Long) {
        currentPlayer?.seekTo(positionMilliseconds)
    }

    /**
     * Applies only to a local ExoPlayer; while casting nothing happens. Audio focus is requested
     * only when the new volume is audible and playback is running.
     */
    private fun setVolume(volume: Float) {
        if (currentPlayer == null || currentPlayer is ExoPlayer) {
            (currentPlayer as ExoPlayer?)?.apply {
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
            setVolume(1f)
        }
    }

    /**
     * The playWhenReady, content position (clamped to at least 0) and media index are saved in the
     * ViewModel before the player goes away, so onStart or a later load can continue from them.
     */
    override fun release() {
        playerTimer?.cancel()
        exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady = currentPlayer?.playWhenReady ?: false
        exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = max(0L, currentPlayer?.contentPosition ?: 0L)
        exoPlayerViewModel.agnoMediaPlayerSettings.currentWindow = currentPlayer?.currentMediaItemIndex ?: -1
        if (exoPlayer != null) {
            statsTracker?.release()
        }

        // The shared audio instance keeps playing. Only this object's analytics listener and
        // references are dropped.
        if (isPlayingAudioFileAndAudioPlayerEnabled()) {
            // If we're only playing audio and we have it enabled, we don't release the player.
            exoPlayer?.removeAnalyticsListener(analyticsListener)
            exoPlayer = null
            if (currentPlayer is ExoPlayer) {
                currentPlayer = null
            }
        } else {
            // The full path releases the local player, detaches the ads loader, releases the
            // shared player, stops and clears the service, and detaches the media session
            // connector.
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
        // The session is deactivated and Gemius receives STOP on both paths.
        mediaSession.isActive = false
        cimTracker.onNewProgramEvent(exoPlayerViewModel.cimPlayer, exoPlayerViewModel.currentPlayerItem, castPlayer, com.gemius.sdk.stream.Player.EventType.STOP)
    }

    private fun isPlayingAudioFileAndAudioPlayerEnabled(): Boolean {
        // True only when the current player is the ExoPlayer reference (both null also compare
        // equal), the item is audio, and the item is audio-only.
        return (currentPlayer == exoPlayer) && isPlayingAudioFile() && exoPlayerViewModel.currentPlayerItem?.audioOnly == true
    }

    private fun isPlayingAudioFile(): Boolean {
        // An item counts as audio when its asset type is AUDIO or when the selected tracks are
        // audio only.
        return exoPlayerViewModel.currentPlayerItem?.assetType == AssetType.AUDIO || trackInfoResolver.isAudioOnly(trackSelector)
    }

    // 0 = stopped, 1 = paused, 2 = buffering, 3 = playing
    override val playbackState: Int
            get() = if (currentPlayer != null) when (currentPlayer!!.playbackState) {
                // Idle and ended both map to 0 (stopped). Buffering maps to 2, and READY maps to 1
                // or 3 depending on whether playback is running.
                Player.STATE_IDLE -> 0
                Player.STATE_BUFFERING -> 2
                Player.STATE_READY ->
                    // Depending on if we're playing or not.
                    if (currentPlayer == null || !currentPlayer!!.isPlaying) {
                        1
                    } else {
                        3
                    }
                Player.STATE_ENDED -> 0
                else -> throw IllegalStateException("Invalid playback state")
            } else 0

    override fun setRate(rate: Float) {
        currentPlayer?.setPlaybackSpeed(rate)
    }

    /**
     * The thumbnail and title are set before any prompt, so they show while the user decides. The
     * resume prompt is considered only when no player switch is in progress, nothing is casting,
     * and the service has not started or paused media.
     */
    private fun preparePlayerItem(
        playerItem: PlayerItem,
        autoPlay: Boolean = playerItem.autoplay == true,
        uniquePlay: Boolean = false
    ) {
        debug(logLevel, TAG, "Prepare PlayerItem:  ${playerItem.brandName} - ${playerItem.mediaId}, with autoPlay=$autoPlay")
        loadNewThumbnail(playerItem.posterURL)
        agnoPlayerView.setMediaTitle(playerItem.itemTitle ?: "")
        if (!switchingPlayer && currentPlayer !is CastPlayer
            && !connection.mediaStartedPlayingOrPaused()
            && handlePodcastPromptStrategy(playerItem, autoPlay, uniquePlay)) {
            return
        }
        handlePlayerItem(playerItem, autoPlay, uniquePlay)
    }

    // Returns true when a resume prompt is shown; the item is then handled once the user answers.
    private fun handlePodcastPromptStrategy(playerItem: PlayerItem, autoPlay: Boolean, uniquePlay: Boolean): Boolean {
        // -1 means no saved position. Saved values are in milliseconds.
        val savedPosition = progressPrefs.getLong(playerItem.identifier, -1L)
        val hasSavedAudioPosition = savedPosition != -1L && isPlayingAudioFile()
        // The service's previous playback state is cleared before the new item is decided on.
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
                        // Either answer continues with the same autoPlay and uniquePlay. Yes
                        // resumes at the saved position and No starts at 0.
                        handlePlayerItem(playerItem, autoPlay, uniquePlay)
                        dialog.cancel()
                    }
                    .setNegativeButton(R.string.agno_podcast_prompt_dialog_no) { dialog, _ ->
                        playerItem.startOffset = 0L
                        handlePlayerItem(playerItem, autoPlay, uniquePlay)
                        dialog.cancel()
                    }
                builder.create().show()
                return true
            }
        } else if (playerItem.podcastResumeStrategy?.code == PodcastResumeStrategy.RESUME.code && hasSavedAudioPosition) {
            // RESUME applies the saved position without asking. Any other strategy leaves
            // startOffset unchanged.
            playerItem.startOffset = savedPosition
        }
        return false
    }

    // Advanced audio-only podcasts are handed to the service connection, everything else
    // is loaded into the exo player or the cast player.
    private fun handlePlayerItem(playerItem: PlayerItem, autoPlay: Boolean, uniquePlay: Boolean) {
        // Stores the item as current, resets per-item flags, then sends advanced audio-only
        // podcasts to the service when not casting. Everything else builds a media item for the
        // current local or Cast player.
        debug(logLevel, TAG, "Handle PlayerItem:  ${playerItem.brandName} - ${playerItem.mediaId}")

        agnoPlayerView.setMediaTitle(playerItem.itemTitle ?: "")
        miniPlayerView?.setPlayerItem(playerItem)
        // Stored before branching, because initializeCurrentPlayer, requireExoPlayer and the
        // lazy-load checks below read it from the ViewModel.
        exoPlayerViewModel.currentPlayerItem = playerItem
        miniPlayerView?.setConnection(connection)
        miniPlayerView?.showOrHide(playerItem.podcastFeature == PodcastFeature.ADVANCED && playerItem.audioOnly == true)
        isContentPlayEventSent = false
        // A unique play starts from startOffset, or 0, with window -1 when there is no offset and
        // 0 otherwise. It re-arms UniquePlay and Gemius data, and drops the ads loader so the new
        // item gets its own.
        if (uniquePlay) {
            exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = playerItem.startOffset ?: 0L
            if (playerItem.startOffset == null) {
                exoPlayerViewModel.agnoMediaPlayerSettings.currentWindow = -1
            } else {
                exoPlayerViewModel.agnoMediaPlayerSettings.currentWindow = 0
            }
            isUniquePlayEventSent = false
            trackedCimdataForCurrentItem = false
            releaseAdsLoader()
        } else {
            // A non-unique prepare keeps the ads loader only while the VAST URL stays the same.
            if (exoPlayerViewModel.currentAdsTag != playerItem.vastUrl) {
                releaseAdsLoader()
            }
        }
        if (playerItem.audioOnly == true && currentPlayer !is CastPlayer && playerItem.podcastFeature == PodcastFeature.ADVANCED) {
            val nowPlaying = connection.nowPlaying.value
            // Data is sent to the service only if it is not already on this media id, so
            // re-preparing the same podcast does not reload it.
            if (nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != playerItem.mediaId) {
                connection.sendCommand(
                    "cmd_load_data",
                    MediaSource.createBundle(playerItem)
                )
            }
            // An item that autoplays only in view but is off screen is prepared without starting.
            val isLazyLoadingTheCurrentItem =
                exoPlayerViewModel.currentPlayerItem?.autoPlayOnlyInView == true && !isPlayerVisibleOnScreen()

            connection.transportControls.seekTo(playerItem.startOffset ?: 0L)
            exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady =
                autoPlay && !isLazyLoadingTheCurrentItem
            resetTimer()

            defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
            // Order of choice: if the service is playing or buffering, resume at the saved
            // position; if it has started or paused, seek to the saved position; if playback is
            // wanted, play from startOffset; otherwise prepare and seek without playing.
            if (connection.mediaPlayingOrBuffering()) {
                connection.resumePlay(
                    playerItem.mediaId,
                    progressPrefs.getLong(playerItem.identifier, -1)
                )
            } else if (connection.mediaStartedPlayingOrPaused()) {
                connection.transportControls.seekTo(
                    progressPrefs.getLong(playerItem.identifier, -1)
                )
            } else if (exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady) {
                connection.playMediaId(
                    playerItem.mediaId,
                    playerItem.startOffset ?: 0L
                )
            } else {
                // Prepare without starting playback
                connection.transportControls.prepareFromMediaId(playerItem.mediaId, null)
                connection.transportControls.seekTo(playerItem.startOffset ?: 0L)
            }

            // The expanded audio player opens on its own only when the host asked for it and the
            // service has not started this media yet. It starts at full volume.
            if (openAdvancedPlayerExpanded && playerItem.podcastFeature == PodcastFeature.ADVANCED) {
                if (!connection.mediaStartedPlayingOrPaused()) {
                    connection.setVolume(1f)
                    showExpandedPlayerView()
                }
            }
        } else {
            // Clearing the reference makes initializeCurrentPlayer, through requireExoPlayer,
            // build or fetch a player set up for the current item.
            exoPlayer = null
            initializeCurrentPlayer()
            if (currentPlayer == exoPlayer) {
                // A unique play restarts Mux tracking for the item and resets the volume to full.
                if (uniquePlay) {
                    exoPlayer?.let {
                        configureMux(exoPlayerViewModel.currentPlayerItem)
                        it.volume = 1F
                    }
                }
                val mediaItemBuilder = createMediaItemFromPlayerItem(playerItem)
                val metaDataBuilder = MediaMetadata.Builder()
                    .setTitle(playerItem.podcastMiniPlayerTitle)
                    .setSubtitle(playerItem.podcastMiniPlayerSubTitle)
                    .setDescription(playerItem.description ?: "")
                if (playerItem.posterURL?.isNotBlank() == true) {
                    metaDataBuilder.setArtworkUri(Uri.parse(playerItem.posterURL))
                }
                mediaItemBuilder.setMediaMetadata(metaDataBuilder.build())

                // Setup our ad player.
                val displayAds =
                    mediaSourceResolver.shouldDisplayAdsForMedia(playerItem)
                // When ads apply, the IMA loader is built once per VAST tag, with the device
                // language, the item's timeouts and its before-start-position rule, and the tag is
                // remembered.
                if (displayAds) {
                    if (adsLoader == null) {
                        val adsLoaderBuilder = AgnoImaAdsLoader.Builder(context)
                        val imaSdkSettings =
                            ImaSdkFactory.getInstance().createImaSdkSettings()
                        imaSdkSettings.language = Locale.getDefault().language
                        adsLoaderBuilder.setImaSdkSettings(imaSdkSettings)
                        adsLoaderBuilder.setAdEventListener(imaAdEventListener)
                        adsLoaderBuilder.setAdErrorListener(imaAdErrorListener)
                        adsLoaderBuilder.setAdRequestEventListener(imaAdRequestEventListener)
                        playerItem.adTimeout?.let { adsLoaderBuilder.setVastLoadTimeoutMs(it) }
                        playerItem.adTimeout?.let { adsLoaderBuilder.setMediaLoadTimeoutMs(it) }
                        adsLoaderBuilder.setPlayAdBeforeStartPosition(playerItem.playAdBeforeStartPosition)
                        adsLoader = adsLoaderBuilder.build()
                        exoPlayerViewModel.currentAdsTag = playerItem.vastUrl
                    }
                    // Attached on every load, because the current player may be a new instance.
                    adsLoader?.setPlayer(currentPlayer)
                    // noAds keeps the ad tag off the media item even though a loader is attached.
                    if (playerItem.noAds.not()) {
                        mediaItemBuilder.setAdsConfiguration(
                            MediaItem.AdsConfiguration.Builder(
                                Uri.parse(
                                    playerItem.getEnrichedVastUrl()
                                )
                            )
                                .build()
                        )
                    }
                }

                // The stats tracker is started only on a unique play. It gets the ads loader only
                // when ads apply for this item.
                if (uniquePlay) {
                    exoPlayer?.let {
                        statsTracker?.init(
                            it,
                            getScreenSize?.invoke() ?: Point(0, 0),
                            agnoPlayerView,
                            PLAYER_NAME,
                            if (displayAds) adsLoader else null,
                            playerItem
                        )
                    }
                }

                // Load chapters if chaptersUrl is provided
                if (!playerItem.chaptersUrl.isNullOrBlank() && playerItem.chapters == true) {
                    // Chapters are applied only when the list is non-empty. loadChapters returns
                    // an empty list on any failure.
                    exoPlayerViewModel.viewModelScope.launch {
                        val chapters = runBlocking {
                            loadChapters(playerItem)
                        }
                        chapters.let {
                            if (it.isNotEmpty()) {
                                agnoPlayerView.applyChaptersForPlayerItem(
                                    it,
                                    playerItem
                                )
                            }
                        }
                    }
                }

                val mediaItem = mediaItemBuilder.build()
                exoPlayer?.let {
                    val isLazyLoadingTheCurrentItem =
                        exoPlayerViewModel.currentPlayerItem?.autoPlayOnlyInView == true && !isPlayerVisibleOnScreen()
                    // Marking an off-screen lazy item as scroll-paused lets autoplayOnlyInView
                    // start it once it becomes visible.
                    if (isLazyLoadingTheCurrentItem) {
                        pausedByScroll = true
                    }
                    exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady =
                        autoPlay && !isLazyLoadingTheCurrentItem
                    // Looping applies only to non-audio items with loop set; audio always plays
                    // once.
                    it.repeatMode =
                        if (isPlayingAudioFile() || !playerItem.loop) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL
                    // An audio-only item on the local player is also announced to the service,
                    // unless the service already has this media id.
                    if (playerItem.audioOnly == true) {
                        val nowPlaying = connection.nowPlaying.value
                        if (nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != playerItem.mediaId) {
                            connection.sendCommand(
                                "cmd_load_data",
                                MediaSource.createBundle(exoPlayerViewModel.currentPlayerItem!!)
                            )
                        }
                    }
                    // Start position: after a player switch the saved position carries over, an
                    // item offset is used when present, and otherwise setMediaItem(item, true)
                    // resets to the default position.
                    if (switchingPlayer) {
                        it.setMediaItem(mediaItem, exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition)
                    } else if (playerItem.startOffset != null) {
                        it.setMediaItem(mediaItem, playerItem.startOffset ?: 0L)
                    } else {
                        it.setMediaItem(mediaItem, true)
                    }
                    it.prepare()
                    defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
                    // Muting on autoplay applies only to items with both muteOnAutoplay and
                    // autoplay, and not to audio playing in the audio player.
                    if (exoPlayerViewModel.agnoMediaPlayerSettings.playWhenReady) {
                        if (playerItem.muteOnAutoplay == true && playerItem.autoplay == true && !isPlayingAudioFileAndAudioPlayerEnabled()) {
                            setMuted(true)
                        }
                        it.play()
                    } else {
                        it.pause()
                    }
                }
            } else if (currentPlayer == castPlayer) {
                // The Cast path starts at the stored playback position and follows autoPlay
                // directly; lazy loading and muteOnAutoplay are not applied.
                castPlayer?.let {
                    it.repeatMode =
                        if (isPlayingAudioFile() || !playerItem.loop) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL
                    it.setMediaItem(
                        toCastableItem(playerItem),
                        exoPlayerViewModel.agnoMediaPlayerSettings.playbackPosition
                    )
                    defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
                    if (autoPlay) {
                        it.play()
                    } else {
                        it.pause()
                    }
                }
            }

            // Only this branch clears switchingPlayer, once the local or Cast load has used it.
            switchingPlayer = false
        }
    }

    /**
     * Reads the item's chaptersUrl, a JSON array of chapters. An unreadable answer gives no chapters.
     */
    private suspend fun loadChapters(playerItem: PlayerItem): List<Chapter> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. A response Gson reads as null gives an empty list, and any
        // exception is logged and also gives an empty list.
        try {
            URL(playerItem.chaptersUrl).openStream().bufferedReader().use {
                Gson().fromJson(it, Array<Chapter>::class.java)?.toList()
            } ?: emptyList()
        } catch (e: Exception) {
            exception(logLevel, TAG, e)
            emptyList()
        }
    }

    /**
     * An explicit source wins: its mime type, or one detected from the URI, where null is left to
     * the player but blank throws. With only a URL, a null or blank detected type throws. With
     * neither, it throws.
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
                val exception = IllegalStateException("PlayerItem has both invalid source and invalid url")
                exception.fillInStackTrace()
                exception(logLevel, TAG, exception)
                throw exception
            }
        }

        return builder
    }

    /**
     * Reload suppresses UniquePlay. shouldStopPlayer is autoplay == false, so an autoplay item is
     * re-instated without stopping the current player.
     */
    override fun reload(playerItem: PlayerItem?) {
        debug(logLevel, TAG, "Reload PlayerItem:  ${playerItem?.brandName} - ${playerItem?.mediaId}")
        if (playerItem == null) {
            agnoPlayerView.onPlaybackError()
        } else {
            ignoreUniquePlayEvent = true
            exoPlayerViewModel.setCurrentPlayerItem(playerItem)

            playerItemFetched(DataResource.Success(playerItem, "Media Asset Fetched successfully"), playerItem.autoplay == false)
        }
    }

    override suspend fun getPlayerItem(
        brandId: String,
        type: AssetSourceType,
        licenseKey: String,
        videoId: String,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem {
        // Playback is paused and the loader shown before the fetch. The license key is kept in the
        // ViewModel, and the fetch uses the ViewModel's environment.
        if (isPlaying()) {
            pause()
        }

        showLoaderAnimation()
        exoPlayerViewModel.licenseKey = licenseKey
        return AgnoMediaPlayer.getPlayerItem(brandId, type, licenseKey, videoId, preferredProtocol, playAd, advertTag, exoPlayerViewModel.environment)
    }

    @Throws(LicenseError::class)
    override suspend fun getPlayerItemFromUrl(
        brandId: String,
        type: AssetSourceType,
        licenseKey: String,
        videoUrl: String,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem {
        // Same as getPlayerItem, but the license key is not stored in the ViewModel.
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
        // The public load always stops the current playback before the new item.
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

            // A normal load re-enables UniquePlay after any earlier reload() disabled it.
            ignoreUniquePlayEvent = false

            exoPlayerViewModel.setCurrentPlayerItem(playerItem)
            playerItemFetched(DataResource.Success(playerItem, "Media Asset Fetched successfully"), shouldStopPlayer)
        }
    }

    /**
     * The expanded view is only available for audio-only podcast assets.
     * */
    override fun openExpandedPlayerView() {
        // Reads the playerItem getter for both checks, so the current ViewModel item decides.
        if (playerItem?.podcastFeature == PodcastFeature.ADVANCED && playerItem?.audioOnly == true) {
            showExpandedPlayerView()
        }
    }

    override fun showError(errorMessage: String?) {
        // Stops only when playing; the error view is shown either way.
        if (isPlaying()) {
            stop()
        }
        agnoPlayerView.onPlaybackError(errorMessage)
    }

    override fun reset() {
        // Stops playback and clears the item, the main view and the mini player. The player
        // instances themselves are kept.
        stop()
        exoPlayerViewModel.setCurrentPlayerItem(null)
        agnoPlayerView.reset()
        miniPlayerView?.reset()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        debug(logLevel, TAG, "LifecycleOwner onResume")

        // With no player, for example after release, the item is restored from the service after
        // 500 ms, if the service holds an item that has started or paused.
        if (currentPlayer == null) {
            // Restore the item held by the service connection after a short delay.
            mainHandler.postDelayed({
                if (connection.playerItem != null && connection.mediaStartedPlayingOrPaused()) {
                    val playerItem = connection.playerItem
                    val isAudioPlayer = playerItem?.podcastFeature == PodcastFeature.ADVANCED && playerItem?.audioOnly == true

                    // The service's item is adopted only when the ViewModel's item has no
                    // brandName, so an item the host already loaded is not replaced.
                    if (exoPlayerViewModel.getCurrentPlayerItem()?.brandName == null) {
                        exoPlayerViewModel.setCurrentPlayerItem(playerItem)
                        miniPlayerView?.setPlayerItem(playerItem)
                        miniPlayerView?.showOrHide(isAudioPlayer)
                    }
                    setCurrentPlayer(requireExoPlayer())
                    // For non-audio items not paused by backgrounding, the item is reloaded at its
                    // saved position without stopping. Play or pause then follows the service's
                    // state.
                    if (!isAudioPlayer && !pausedWhenEnteringBackground) {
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
                // Playback paused by onPause is resumed, and the flag is cleared so it happens
                // once.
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
        // From API 24, with a current item, the timer restarts and a player is made current. It is
        // the Cast player when a session is available and the item allows it, otherwise the
        // ExoPlayer. The item is not re-prepared here.
        if (Util.SDK_INT >= 24) {
            if (exoPlayerViewModel.getCurrentPlayerItem() != null) {
                resetTimer()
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

        // Only pause when no cast player is playing and no audio file is playing in the audio player
        if (castPlayer?.isPlaying != true && !isPlayingAudioFileAndAudioPlayerEnabled()) {
            // Remembers whether content or an ad was playing, so onResume resumes exactly that.
            pausedWhenEnteringBackground = isPlaying() || exoPlayer?.isPlayingAd == true
            pause()
        }
    }

    /**
     * The view is paused on every stop. Playback is stopped only in picture-in-picture mode, when
     * the PiP window closes.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        debug(logLevel, TAG, "LifecycleOwner onStop")

        agnoPlayerView.onPause()
        if (exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode) {
            stop()
        }
    }

    /**
     * Dismisses the expanded view, releases the player, detaches and releases the Cast player and
     * the current player, and drops the ads loader.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        debug(logLevel, TAG, "LifecycleOwner onDestroy")
        agnoPlayerExpandedView?.dismiss()
        release()
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
        currentPlayer?.release()
        releaseAdsLoader()
    }

    /**
     * Clearing the overlay and the stored tag makes the next handlePlayerItem build a new loader
     * for the item's VAST URL.
     */
    private fun releaseAdsLoader() {
        adsLoader?.release()
        adsLoader = null
        agnoPlayerView.playerView.overlayFrameLayout?.removeAllViews()
        exoPlayerViewModel.currentAdsTag = null
    }

    override fun setFullScreenRequestedCallback(fullScreeRequestedCallback: (isFullscreen: Boolean) -> Unit) {
        // Registering a callback also makes the full-screen button available.
        onFullScreenRequestedCallback = fullScreeRequestedCallback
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
        // null while casting or with no player. Otherwise true when the ExoPlayer volume is 0.
        return (currentPlayer as? ExoPlayer)?.let { it.volume == 0f }
    }

    /**
     * PiP is offered only while the local ExoPlayer plays and the audio player is not the one
     * playing.
     */
    override fun canEnterPictureInPicture() = currentPlayer == exoPlayer && exoPlayer?.isPlaying == true && !isPlayingAudioFileAndAudioPlayerEnabled()

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Stored first, so the view update and later handlers such as onStop read the new mode.
        exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode =
            isInPictureInPictureMode
        agnoPlayerView.onPictureInPictureModeChanged(
            isInPictureInPictureMode,
            currentMediaType.value ?: CurrentMediaType.VOD,
            castContext != null && castContext?.castState != CastState.NO_DEVICES_AVAILABLE,
            exoPlayerViewModel.currentPlayerItem
        )
    }

    override fun setShareCallback(shareCallback: (PlayerItem) -> Unit) {
        this.shareCallback = shareCallback
    }

    override fun setAudioPlayerStartsFullscreen(expanded: Boolean) {
        openAdvancedPlayerExpanded = expanded
    }

    override fun setEnvironment(environment: Environment) {
        if (isPlaying()) {
            stop()
        }
        // Stops playback, then sets the environment in both the ViewModel and the service, so
        // later fetches and service requests use it.
        exoPlayerViewModel.environment = environment
        connection.environment = environment
    }

    override fun onFullScreenChanged(isFullScreen: Boolean) {
        // The stored value drives the next full-screen toggle in viewAction.
        exoPlayerViewModel.agnoMediaPlayerSettings.isFullScreen = isFullScreen
        agnoPlayerView.onFullScreenChanged(isFullScreen)
    }

    /**
     * Set the current player based on whether a Cast session is available
     */
    private fun initializeCurrentPlayer() {
        // The Cast player is chosen only when a Cast session is available and the item has
        // chromecastEnabled. The item is not prepared here, because handlePlayerItem loads it
        // afterwards.
        val currentPlayer: Player =
            if (castPlayer?.isCastSessionAvailable == true) {
                val currentPlayerItem = exoPlayerViewModel.currentPlayerItem
                if (currentPlayerItem?.chromecastEnabled == true) {
                    initializeCastPlayer()!!
                } else {
                    requireExoPlayer()
                }
            } else {
                requireExoPlayer()
            }
        setCurrentPlayer(currentPlayer, playCurrentPlayerItem = false)
    }

    /**
     * Sets [newPlayer] as current player, starting playback at the current position in the current
     * mediaItem if possible.
     *
     * @param newPlayer New player.
     */
    private fun setCurrentPlayer(
        newPlayer: Player,
        forcePlayWhenReady: Boolean = false,
        playCurrentPlayerItem: Boolean = true
    ) {
        // Re-selecting the same player only rebinds the view, with no stop, state capture or
        // listener changes.
        if (currentPlayer == newPlayer) {
            currentPlayer = newPlayer
            agnoPlayerView.setPlayer(newPlayer)
            return
        }
        var playWhenReady = false
        currentPlayer?.let {
            // The position, index and playWhenReady of the old player are captured unless it has
            // ended. During a switch they are captured even after the end. The old player is then
            // stopped and emptied.
            if (it.playbackState != Player.STATE_ENDED || switchingPlayer) {
                exoPlayerViewModel.agnoMediaPlayerSettings.apply {
                    playbackPosition = it.currentPosition
                    currentWindow = it.currentMediaItemIndex
                }
                playWhenReady = it.playWhenReady
            }
            it.stop()
            it.clearMediaItems()
        }

        currentPlayer = newPlayer

        // A stored volume of -1f is skipped. Otherwise the local volume is applied, or the Cast
        // session is muted when the stored volume is 0.
        if (exoPlayerViewModel.agnoMediaPlayerSettings.volume != -1f) {
            when (currentPlayer) {
                exoPlayer -> exoPlayer?.volume =
                    exoPlayerViewModel.agnoMediaPlayerSettings.volume
                castPlayer -> {
                    val sessionManager = castContext?.sessionManager
                    val castSession = sessionManager?.currentCastSession
                    castSession?.isMute =
                        exoPlayerViewModel.agnoMediaPlayerSettings.volume == 0f
                }
            }
        }

        // State and transition listeners are added to the new current player.
        currentPlayer?.addListener(playerStateListener)
        currentPlayer?.addListener(mediaTransitionListener)
        agnoPlayerView.setPlayer(currentPlayer)

        // The item is re-prepared with the old player's playWhenReady or forcePlayWhenReady, and
        // uniquePlay false, so the analytics flags survive the switch.
        if (playCurrentPlayerItem) {
            exoPlayerViewModel.currentPlayerItem?.let {
                preparePlayerItem(it, playWhenReady || forcePlayWhenReady, false)
            }
        }

        // Every real switch is reported as a Created event carrying the new player.
        defaultAnalyticsEventListener.onEvent(
            Event.Created(player = currentPlayer), this
        )
    }

    /**
     * Same source and mime rules as local playback, with the item title, description and non-blank
     * poster as metadata.
     */
    private fun toCastableItem(playerItem: PlayerItem): MediaItem {
        return createMediaItemFromPlayerItem(playerItem)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(playerItem.itemTitle ?: "")
                    .setDescription(playerItem.description ?: "")
                    .apply {
                        val url = playerItem.posterURL
                        if (url != null && url.isNotBlank()) {
                            setArtworkUri(Uri.parse(playerItem.posterURL))
                        }
                    }
                    .build()
            )
            .build()
    }

    private fun initializeCastPlayer(): CastPlayer? {
        // Memoized: once built, the same CastPlayer is returned. A null castContext gives null.
        if (castPlayer != null) return castPlayer
        val castPlayer =
            castContext?.let { CastPlayer(it, CastMediaItemConverter()).apply { addListener(castPlayerEventListener) } }
        castPlayer?.let {
            it.setSessionAvailabilityListener(
                object : SessionAvailabilityListener {
                    // The player switches to Cast only for items with chromecastEnabled. It pauses
                    // the service if needed and tells it about casting. The device name is shown
                    // either way.
                    override fun onCastSessionAvailable() {
                        val currentPlayerItem = exoPlayerViewModel.currentPlayerItem
                        if (currentPlayerItem?.chromecastEnabled == true) {
                            switchingPlayer = true
                            setCurrentPlayer(it)
                            connection.pauseIfNeeded()
                            connection.setCasting(castPlayer)
                        }
                        agnoPlayerView.onChromeCastConnectedToDevice(castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName)
                    }

                    override fun onCastSessionUnavailable() {
                        // Switching back sets switchingPlayer so the Cast position carries over
                        // into the new local load.
                        switchingPlayer = true
                        setCurrentPlayer(requireExoPlayer())
                    }
                }
            )
        }

        // Binds the Cast control view, if the layout has one, to the same Cast player, or to null
        // when Cast is unavailable.
        agnoPlayerView
            .findViewById<PlayerControlView>(R.id.castControlView)
            ?.setPlayer(castPlayer)
        return castPlayer
    }

    private fun updateChromeCastSupport() {
        // No devices, or an item without Chromecast, hides the button and ends any current
        // session. The false argument ends it without stopping casting on the receiver.
        if (castContext?.castState == CastState.NO_DEVICES_AVAILABLE
            || exoPlayerViewModel.currentPlayerItem?.chromecastEnabled != true
        ) {
            agnoPlayerView.updateChromeCastAvailability(false)
            castContext?.sessionManager?.endCurrentSession(false)
            return
        }
        agnoPlayerView.updateChromeCastAvailability(true)
        // The old listener is removed so that only one updates the button.
        castStateListener?.let { castContext?.removeCastStateListener(it) }

        castStateListener =
            CastStateListener {
                when {
                    it == CastState.NO_DEVICES_AVAILABLE ||
                        exoPlayerViewModel.currentPlayerItem?.chromecastEnabled == false ->
                        agnoPlayerView.updateChromeCastAvailability(false)
                    else -> agnoPlayerView.updateChromeCastAvailability(true)
                }
            }

        castContext?.addCastStateListener(castStateListener!!)

        initializeCastPlayer()
    }

    private fun loadNewThumbnail(thumbnailUrl: String?) {
        // A null URL shows the placeholder. Any other URL, blank included, goes to the loader, and
        // the drawable is applied once, tied to lifecycleOwner.
        if (thumbnailUrl == null) {
            agnoPlayerView.playerView.defaultArtwork =
                ContextCompat.getDrawable(context, R.drawable.missing_thumbnail_left)
        } else {
            val imageLoaderResult = imageLoader.loadImage(imageUrl = thumbnailUrl)
            imageLoaderResult.observeOnce(lifecycleOwner) { drawable ->
                agnoPlayerView.playerView.defaultArtwork = drawable
            }
        }
    }

    /**
     * Setup CIM player
     *
     */
    private fun configureCim() {
        // A Gemius player is created only for a non-blank cimId; otherwise null. The result is
        // stored both in the ViewModel and in the ad event listener.
        val cimId = exoPlayerViewModel.currentPlayerItem?.cimId
        val cimPlayer = if (cimId?.isNotBlank() == true) {
            com.gemius.sdk.stream.Player("Agnoplayer-${BuildConfig.VERSION_NAME}", "https://gabe.hit.gemius.pl", cimId, PlayerData()).apply {
                setContext(context)
            }
        } else null
        exoPlayerViewModel.cimPlayer = cimPlayer
        // The ad event listener was built before any item, so it is handed the new player too.
        imaAdEventListener.cimPlayer = cimPlayer
    }

    /**
     * Setup Mux player
     *
     */
    private fun configureMux(playerItem: PlayerItem?) {
        // The old tracker is always released. A new one is made only with a muxId and a sample
        // rate when ceil(random × 100), almost always 1 to 100, is below the rate. With rate 25
        // the values 1 to 24 qualify.
        statsTracker?.release()
        statsTracker = null
        playerItem?.let {
            if (it.muxId?.isNotBlank() == true && it.muxAnalyticsSampleRate != null && Math.ceil(
                    Math.random() * 100
                ) < (it.muxAnalyticsSampleRate ?: 0)
            ) {
                statsTracker =
                    MuxStatsTracker(it.muxId, it.brandName ?: "", context)
            }
        }
    }

    private fun configureAgnoplayDataPlugin(playerItem: PlayerItem) {
        // Every existing data-plugin listener is removed, which CopyOnWriteArraySet allows during
        // iteration. At most one new plugin is then added, for items with agnoplayData and a
        // capture event type.
        analyticEventListeners.forEach {
            if (it is AgnoplayDataPluginAnalyticsListener) {
                removeAnalyticsListener(it)
            }
        }
        if (playerItem.agnoplayData == true && !playerItem.agnoplayDataCaptureEventType.isNullOrEmpty()) {
            addAnalyticsListener(AgnoplayDataPluginAnalyticsListener())
        }
    }

    private fun supportsPipFeature(activity: Activity): Boolean {
        // True only on Android O or later, with the PiP feature present and the activity currently
        // in PiP mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
            activity.isInPictureInPictureMode
    }

    companion object {
        private const val TAG = "AgnoExoMediaPlayer"

        /**
         * Milliseconds per double-tap seek, 10 s.
         */
        const val DEFAULT_SEEK_VALUE = 10 * 1000
        const val LIVE_STREAM_DEFAULT_DELAY_IN_SECONDS = 10
        const val PLAYER_NAME = "agnoplayer-android"
        /**
         * Seconds between live "still watching" ticks; resetTimer converts it to milliseconds.
         */
        private const val LIVE_STREAM_STILL_WATCHING_INTERVAL = 10
        /**
         * Period of the progress and media-type tick.
         */
        private const val TIMER_LISTENER_TICK_IN_MS = 500L
    }
}
