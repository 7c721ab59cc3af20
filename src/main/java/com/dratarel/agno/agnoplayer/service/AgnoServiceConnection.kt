/*
 * Connects on construction to a media browser service and, once connected, builds a
 * MediaControllerCompat whose callbacks feed the LiveData fields that observers read: playback
 * state, metadata, ad progress, readiness and tracking events. Commands go the other way through
 * sendCommand and transportControls. Both need mediaController, so they work only after
 * onConnected, and sendCommand returns false before that. Session events from the service become
 * analytics Event objects, which are passed to every registered AnalyticsEventListener with this
 * object as the PlayerItemHolder. When a CastPlayer is set, rewind and forward seek on it instead
 * of the session, and its ready states are copied into castPlaybackState.
 */
package com.dratarel.agno.agnoplayer.service

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.gemius.sdk.stream.Player
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ext.cast.CastPlayer
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Class that manages a connection to a [MediaBrowserServiceCompat] instance, typically a
 * [AgnoPlayerMediaService].
 */
class AgnoServiceConnection(context: Context, serviceComponent: ComponentName): PlayerItemHolder {

    companion object {
        // For Singleton instantiation.
        @Volatile private var instance: AgnoServiceConnection? = null

        fun getInstance(context: Context, serviceComponent: ComponentName = ComponentName(context, AgnoPlayerMediaService::class.java)) = instance ?: synchronized(this) {
            instance ?: AgnoServiceConnection(context, serviceComponent).also { instance = it }
        }
    }

    /**
     * Filled only by a "cmd_load_data" sent while connected, and handed back through
     * playerItem.
     */
    private var commandPlayerItem: PlayerItem? = null

    /**
     * This class only posts to this pair of media id and start position, in
     * playMediaIdForCastOrLocal; choosing cast or local playback is left to whoever observes it.
     */
    val playAudioMediaId = MutableLiveData<Pair<String, Long>?>(null)
    /**
     * Posted only by pauseMediaIdForCastOrLocal, mirroring playAudioMediaId for pauses.
     */
    val pauseAudioMediaId = MutableLiveData<String?>(null)

    /**
     * These initial values are set with postValue, so they reach value only after the main thread
     * dispatches them; until then value reads null, which is why the readers below fall back
     * through ?. and ?:.
     */
    val isConnected = MutableLiveData<Boolean>().apply { postValue(false) }
    val networkFailure = MutableLiveData<Boolean>().apply { postValue(false) }
    /**
     * The first value is the ad duration scaled by 1000 and the second is ad progress; null means
     * no ad event yet, and a first value of -1.0 means the last ad completed.
     */
    val playingAds = MutableLiveData<Pair<Double,Long>?>().apply { postValue(null) }
    val cimTrackingEvent = MutableLiveData<Player.EventType>()
    /**
     * Holds the service's eventTime and playbackWhenReady from its latest STATE_READY report.
     */
    val readyState = MutableLiveData<Pair<Long, Boolean>>()
    val playbackState =
        MutableLiveData<PlaybackStateCompat>().apply { postValue(EMPTY_PLAYBACK_STATE) }
    /**
     * Written only by castPlayerEventListener, with PlaybackStateCompat codes instead of ExoPlayer
     * states.
     */
    val castPlaybackState = MutableLiveData<Int>().apply { postValue(null) }

    val nowPlaying =
        MutableLiveData<MediaMetadataCompat>().apply { postValue(NOTHING_PLAYING) }

    /**
     * Sent to the service on connect, and again on every change while connected.
     */
    var environment = Environment.PROD
        set(value) {
            // The field is stored before sending; if not connected, sendCommand returns false and
            // the stored value is what onConnected sends later.
            field = value
            sendCommand("cmd_environment", Bundle().apply { putSerializable("environment", value) })
        }

    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * Must be declared before mediaBrowser, whose initializer passes it in; connect() only starts
     * the connection, and onConnected is called later.
     */
    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
    private val mediaBrowser = MediaBrowserCompat(
        context, serviceComponent, mediaBrowserConnectionCallback, null
    ).apply { connect() }
    /**
     * Assigned only in onConnected. Reading transportControls or calling any transport method
     * before then throws, because the lateinit is still unset.
     */
    private lateinit var mediaController: MediaControllerCompat
    /**
     * When non-null, rewind and forward seek on this player and ignore playbackState.
     */
    var castPlayer: CastPlayer? = null

    /**
     * Returns true only when the command was actually handed to the controller.
     */
    fun sendCommand(command: String, parameters: Bundle?) = if (mediaBrowser.isConnected) {
        // Hold reference to PlayerItem to give it back later.
        if (command == "cmd_load_data") {
            // Replaces any earlier item, and becomes null if the bundle lacks the key; playerItem
            // returns this value.
            commandPlayerItem = parameters?.getParcelable("bundle_key_player_item")
        }
        mediaController.sendCommand(command, parameters, null)
        true
    } else {
        false
    }

    /**
     * While playing, the last reported position is extrapolated by the elapsed time times the
     * speed. For example, position 10000 updated 2000 ms ago at speed 1.0 gives 12000, and
     * rewind(5000) then seeks to 7000.
     */
    fun rewind(duration: Int) {
        if (castPlayer == null) {
            playbackState.value?.run {
                val playbackPosition = if (state == PlaybackStateCompat.STATE_PLAYING) {
                    this.position + (SystemClock.elapsedRealtime() - lastPositionUpdateTime) * playbackSpeed
                } else {
                    position
                }
                transportControls.seekTo(playbackPosition.toLong() - duration)
            } ?: run {
                transportControls.seekTo(0)
            }
        } else {
            // Cast seeks use the cast player's own current position, not the session's state.
            castPlayer?.seekTo(castPlayer!!.currentPosition - duration)
        }
    }

    /**
     * The same position estimate as rewind, with the duration added: position 10000, paused,
     * forward(5000) seeks to 15000.
     */
    fun forward(duration: Int) {
        if (castPlayer == null) {
            playbackState.value?.run {
                val playbackPosition = if (state == PlaybackStateCompat.STATE_PLAYING) {
                    this.position + (SystemClock.elapsedRealtime() - lastPositionUpdateTime) * playbackSpeed
                } else {
                    position
                }
                transportControls.seekTo(playbackPosition.toLong() + duration)
            } ?: run {
                transportControls.seekTo(0)
            }
        } else {
            castPlayer?.seekTo(castPlayer!!.currentPosition + duration)
        }
    }

    /**
     * For the media already loaded, this only resumes and ignores startPosition; for other media
     * it prepares, then seeks, then plays, in that order. A null mediaId does nothing.
     */
    fun playMediaId(mediaId: String?, startPosition: Long) {
        if (mediaId != null) {
            val currentMediaId = nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            if (mediaId == currentMediaId) {
                transportControls.play()
            } else {
                transportControls.prepareFromMediaId(mediaId, null)
                transportControls.seekTo(startPosition)
                transportControls.play()
            }
        }
    }

    /**
     * Acts only when mediaId matches the loaded media; otherwise nothing is sent.
     */
    fun resumePlay(mediaId: String?, startPosition: Long) {
        if (mediaId != null) {
            val currentMediaId = nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            if (mediaId == currentMediaId) {
                transportControls.seekTo(startPosition)
                transportControls.play()
            }
        }
    }

    /**
     * Pauses only from STATE_PLAYING; buffering or other states are left alone.
     */
    fun pauseIfNeeded() {
        playbackState.value?.run {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                transportControls.pause()
            }
        }
    }

    fun playMediaIdForCastOrLocal(mediaId: String?, position: Long) {
        if (mediaId != null) {
            playAudioMediaId.postValue(mediaId to position)
        }
    }

    fun pauseMediaIdForCastOrLocal(mediaId: String?) {
        if (mediaId != null) {
            pauseAudioMediaId.postValue(mediaId)
        }
    }

    /**
     * Adds castPlayerEventListener to each non-null player passed in. Passing null sends rewind
     * and forward back through the session.
     */
    fun setCasting(castPlayer: CastPlayer?) {
        this.castPlayer = castPlayer
        castPlayer?.addListener(castPlayerEventListener)
    }

    fun setVolume(volume: Float) {
        sendCommand("cmd_adjust_volume", Bundle().apply { putFloat("volume", volume) })
    }

    /**
     * playingAds and nowPlaying are set directly, which must happen on the main thread, while
     * playbackState is posted; observers therefore see those two cleared before the empty playback
     * state arrives.
     */
    fun clearPlaybackState() {
        transportControls.stop()
        playbackState.postValue(EMPTY_PLAYBACK_STATE)
        playingAds.value = null
        nowPlaying.value = null
    }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {

        /**
         * Invoked after [MediaBrowserCompat.connect] when the request has successfully
         * completed.
         */
        override fun onConnected() {
            // Get a MediaController for the MediaSession.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {

                // This callback is the only source of the playback state, metadata and
                // session-event updates below.
                registerCallback(MediaControllerCallback())
            }

            // mediaController is assigned before this point, which sendCommand needs. Later changes
            // of the environment are sent by its setter.
            isConnected.postValue(true)
            sendCommand("cmd_environment", Bundle().apply { putSerializable("environment", environment) })
        }

        /**
         * Invoked when the client is disconnected from the media browser.
         */
        override fun onConnectionSuspended() {
            isConnected.postValue(false)
        }

        /**
         * Invoked when the connection to the media browser failed.
         */
        override fun onConnectionFailed() {
            // Same outcome as a suspension; if no connection was ever made, mediaController stays
            // unset.
            isConnected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state is replaced with EMPTY_PLAYBACK_STATE, so this path never posts null.
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Both null metadata and metadata without a media id are posted as NOTHING_PLAYING.
            if (metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null)
                nowPlaying.postValue(metadata)
            else
                nowPlaying.postValue(NOTHING_PLAYING)
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {}

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            when (event) {
                "ad" -> {
                    // The value is compared against the IMA AdEventType constants in the chain
                    // below.
                    val eventType = extras?.getSerializable("eventAd")

                    if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
                        // extras must be present here. For example, adDuration 30.0 and adProgress
                        // 12000 post (30000.0, 12000).
                        playingAds.postValue(extras!!.getDouble("adDuration").times(1000) to extras.getLong("adProgress"))
                    } else if (eventType == AdEvent.AdEventType.STARTED) {
                        playingAds.postValue(extras!!.getDouble("adDuration").times(1000) to 0L)
                        // AdBegin is always sent before AdImpression. eventAdData must hold an
                        // AdType, or the cast throws.
                        defaultAnalyticsEventListener.onEvent(Event.AdBegin(adType = extras.getSerializable("eventAdData") as AdType), this@AgnoServiceConnection)
                        defaultAnalyticsEventListener.onEvent(Event.AdImpression(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.COMPLETED) {
                        // The -1.0 sentinel is what isNotPlayingAds and the CIM check below test
                        // for.
                        playingAds.postValue(-1.0 to 0L)
                        defaultAnalyticsEventListener.onEvent(Event.AdEnd(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.AD_BREAK_STARTED) {
                        defaultAnalyticsEventListener.onEvent(Event.AdBreakBegin(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.AD_BREAK_ENDED) {
                        defaultAnalyticsEventListener.onEvent(Event.AdBreakEnd(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.SKIPPED) {
                        defaultAnalyticsEventListener.onEvent(Event.AdSkip(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.LOADED) {
                        defaultAnalyticsEventListener.onEvent(Event.AdLoaded(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.FIRST_QUARTILE) {
                        defaultAnalyticsEventListener.onEvent(Event.AdFirstQuartile(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.MIDPOINT) {
                        defaultAnalyticsEventListener.onEvent(Event.AdMidPoint(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.THIRD_QUARTILE) {
                        defaultAnalyticsEventListener.onEvent(Event.AdThirdQuartile(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.AD_BREAK_FETCH_ERROR) {
                        defaultAnalyticsEventListener.onEvent(Event.AdBreakFetchError(), this@AgnoServiceConnection)
                    } else if (eventType == AdEvent.AdEventType.LOG) {
                        // Only the combination of type adPlayError and errorCode 402 is reported
                        // as AdTimeout; every other LOG becomes AdLog.
                        if (extras?.getString("type") == "adPlayError" && extras.getString("errorCode") == "402") {
                            defaultAnalyticsEventListener.onEvent(Event.AdTimeout(), this@AgnoServiceConnection)
                        } else {
                            defaultAnalyticsEventListener.onEvent(Event.AdLog(), this@AgnoServiceConnection)
                        }
                    } else if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
                        // Do nothing
                    } else {
                        // Unmatched ad types are only logged; no analytics event or LiveData
                        // update follows.
                        Log.d(javaClass.name, extras?.getSerializable("eventAd").toString())
                        Log.d(javaClass.name, "Unknown Ad Event")
                    }
                }

                "eventMediaLoaded" -> {
                    defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this@AgnoServiceConnection)
                }

                "onEventError" -> {
                    // A missing eventError key falls back to the given default.
                    defaultAnalyticsEventListener.onEvent(Event.Error(message = extras?.getString("eventError","")), this@AgnoServiceConnection)
                }

                "eventMediaPlaying" -> {
                    // Playing is sent before ContentPlay, both with the same position; a missing
                    // eventTime gives 0.
                    defaultAnalyticsEventListener.onEvent(Event.Playing(position = extras?.getLong("eventTime", 0) ?: 0), this@AgnoServiceConnection)
                    defaultAnalyticsEventListener.onEvent(Event.ContentPlay(), this@AgnoServiceConnection)
                }

                "eventMediaWaiting" -> {
                    defaultAnalyticsEventListener.onEvent(Event.Waiting(position = extras?.getLong("eventTime", 0)
                        ?: 0), this@AgnoServiceConnection)
                }

                "onPlaybackStateChanged" -> {
                    // playbackState is an ExoPlayer state code; a missing key makes getInt return
                    // 0, which matches none of the checks.
                    if (extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_ENDED) {
                        cimTrackingEvent.postValue(Player.EventType.COMPLETE)
                        // The position comes from the cast player, or from the service's
                        // "eventTime" when not casting.
                        defaultAnalyticsEventListener.onEvent(Event.Ended(position = castPlayer?.currentPosition ?: extras.getLong("eventTime", C.TIME_UNSET)), this@AgnoServiceConnection)
                    }
                    if (extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_BUFFERING) {
                        cimTrackingEvent.postValue(Player.EventType.BUFFER)
                    }
                    if (extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_READY) {
                        // The extras are non-null here because the check above required them.
                        readyState.postValue(extras.getLong("eventTime") to extras.getBoolean("playbackWhenReady"))
                    }
                    // The checks are independent, so STATE_ENDED sends COMPLETE, Ended and then
                    // Waiting, and STATE_BUFFERING sends BUFFER and then Waiting.
                    if (extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_BUFFERING || extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_ENDED || extras?.getInt("playbackState") == com.google.android.exoplayer2.Player.STATE_IDLE) {
                        defaultAnalyticsEventListener.onEvent(Event.Waiting(position = castPlayer?.currentPosition ?: extras.getLong("eventTime", C.TIME_UNSET)), this@AgnoServiceConnection)
                    }
                }

                "onNewProgramEvent" -> {
                    val eventType = extras?.getSerializable("eventType")
                    when (eventType) {
                        Player.EventType.PLAY -> {
                            // eventTime defaults to 0 when absent, here and for PAUSE and SEEK.
                            defaultAnalyticsEventListener.onEvent(Event.Play(position = extras?.getLong("eventTime", 0) ?: 0), this@AgnoServiceConnection)
                        }
                        Player.EventType.PAUSE -> {
                            defaultAnalyticsEventListener.onEvent(Event.Pause(position = extras?.getLong("eventTime", 0) ?: 0), this@AgnoServiceConnection)
                        }
                        Player.EventType.SEEK -> {
                            // A SEEK with eventTime 42000 sends both Seeking and Seeked at 42000,
                            // one after the other.
                            defaultAnalyticsEventListener.onEvent(Event.Seeking(position = extras?.getLong("eventTime", 0) ?: 0), this@AgnoServiceConnection)
                            defaultAnalyticsEventListener.onEvent(Event.Seeked(position = extras?.getLong("eventTime", 0) ?: 0), this@AgnoServiceConnection)
                        }
                    }
                    // Posts only after an ad COMPLETED has set -1.0; the initial null and any
                    // running ad block it. Values that are not Player.EventType are posted as null
                    // by as?.
                    if (playingAds.value?.first == -1.0) {
                        cimTrackingEvent.postValue(eventType as? Player.EventType)
                    }
                }

                "com.dratarel.agnoplayer.media.session.NETWORK_FAILURE" -> {
                    // This class posts only true to networkFailure after its initial false.
                    networkFailure.postValue(true)
                }
            }
        }

        override fun onSessionDestroyed() {
            // Reuses the suspension handler, so a destroyed session posts isConnected false.
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }
    }

    private val castPlayerEventListener = object: com.google.android.exoplayer2.Player.Listener {
        @Deprecated("Deprecated in Java")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Only STATE_READY is mapped; buffering, ended and idle leave castPlaybackState at its
            // last value.
            if (playbackState == com.google.android.exoplayer2.Player.STATE_READY) {
                if (playWhenReady) {
                    castPlaybackState.postValue(PlaybackStateCompat.STATE_PLAYING)
                } else {
                    castPlaybackState.postValue(PlaybackStateCompat.STATE_PAUSED)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e("AgnoServiceConnection", "error: $error")
        }

        override fun onPositionDiscontinuity(
            oldPosition: com.google.android.exoplayer2.Player.PositionInfo,
            newPosition: com.google.android.exoplayer2.Player.PositionInfo,
            reason: Int
        ) {
        }
    }

    /**
     * Copy-on-write iteration works on a snapshot, so listeners may add or remove themselves
     * during onEvent; each listener is held once.
     */
    private val analyticEventListeners = CopyOnWriteArraySet<AnalyticsEventListener>()
    private val defaultAnalyticsEventListener = object: AnalyticsEventListener {
        override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
            // Every session-event branch above goes through here, so each registered listener gets
            // each event with this connection as holder.
            analyticEventListeners.forEach { it.onEvent(event, playerItemHolder) }
        }
    }

    fun add(analyticsEventListener: AnalyticsEventListener) {
        analyticEventListeners.add(analyticsEventListener)
    }

    fun remove(analyticsEventListener: AnalyticsEventListener) {
        analyticEventListeners.remove(analyticsEventListener)
    }

    /**
     * Null when no ad data exists yet, true after an ad completed (-1.0), and false while an ad
     * reports a non-negative duration.
     */
    val isNotPlayingAds get() = playingAds.value?.first?.let { it < 0 }

    /**
     * The comparison uses PlaybackStateCompat codes: STATE_PAUSED is 2, so PLAYING (3), BUFFERING
     * (6), ERROR (7) and any higher code also count, while NONE (0) and STOPPED (1) do not.
     */
    fun mediaStartedPlayingOrPaused() = (playbackState.value?.state ?: 0) >= PlaybackStateCompat.STATE_PAUSED

    /**
     * PLAYING (3) through BUFFERING (6) also covers FAST_FORWARDING (4) and REWINDING (5).
     */
    fun mediaPlayingOrBuffering() =
        (playbackState.value?.state ?: 0) in PlaybackStateCompat.STATE_PLAYING..PlaybackStateCompat.STATE_BUFFERING

    /**
     * Reads 0 when there is no metadata or it lacks a duration.
     */
    val currentMediaDuration get() = nowPlaying.value?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0

    /**
     * Uses the same extrapolation as rewind and forward and truncates with toLong: position 5000,
     * updated 1500 ms ago, speed 1.5 gives 7250.
     */
    val currentPositionFromPlaybackState get() = playbackState.value?.let {
        if (it.state == PlaybackStateCompat.STATE_PLAYING) {
            it.position + (SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) * it.playbackSpeed
        } else {
            it.position
        }
    }?.toLong() ?: 0

    /**
     * Null until a cmd_load_data is sent while connected.
     */
    override val playerItem get() = commandPlayerItem
}

/**
 * STATE_NONE with position 0 and speed 0 makes mediaStartedPlayingOrPaused false and
 * currentPositionFromPlaybackState 0.
 */
private val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/**
 * Carries an empty media id, so playMediaId never takes it for the requested media.
 */
private val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
    .build()
