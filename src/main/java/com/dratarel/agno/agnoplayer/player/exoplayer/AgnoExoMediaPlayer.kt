package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Handler
import android.support.v4.media.session.MediaSessionCompat
import android.view.ViewTreeObserver
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdErrorListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdEventListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerExpandedView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastStateListener
import java.util.Timer
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Only code in this module can construct the player, since the constructor is internal.
 * getScreenSize is a function rather than a Point, so each call can return a fresh size.
 */
class AgnoExoMediaPlayer internal constructor(
    private val context: Context,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val sessionKey: String,
    private val lifecycleOwner: LifecycleOwner,
    private val mediaSourceResolver: MediaSourceResolver,
    private val agnoPlayerView: AgnoPlayerView,
    private val miniPlayerView: AgnoPlayerMiniPlayerView,
    private val logLevel: LogLevel,
    private val getScreenSize: () -> Point,
    private val connection: AgnoServiceConnection,
) :
    AgnoMediaPlayer,
    DefaultLifecycleObserver,
    AgoPlayerKoinComponent {

    /**
     * Every lateinit field below throws UninitializedPropertyAccessException if read before it is
     * assigned, so nothing may touch them until they are set.
     */
    private lateinit var progressPrefs: SharedPreferences
    private lateinit var trackInfoResolver: TrackInfoResolver
    private lateinit var castPlayerEventListener: CastPlayerEventListener
    private lateinit var currentMediaType: MutableLiveData<CurrentMediaType>
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var cimTracker: CimTracker
    private lateinit var imageLoader: ImageLoader
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    private lateinit var viewAction: ViewAction
    /**
     * Held as a Lazy, so the view model is built on the first read of value, not when this field
     * is assigned.
     */
    private lateinit var exoPlayerViewModelDelegate: Lazy<ExoPlayerViewModel>
    private lateinit var percentProgressEventChannel: MutableLiveData<Event>
    private lateinit var thirtySecondsProgressEventChannel: MutableLiveData<Event>
    private lateinit var analyticsListener: AnalyticsListener
    /**
     * Also a Lazy: the factory is created on first use of value.
     */
    private lateinit var dataSourceFactoryDelegate: Lazy<DataSource.Factory>
    /**
     * Copy-on-write sets let a listener add or remove listeners during dispatch without a
     * ConcurrentModificationException. Registering the same listener twice keeps only one entry.
     */
    private lateinit var analyticEventListeners: CopyOnWriteArraySet<AnalyticsEventListener>
    private lateinit var playerStateListeners: CopyOnWriteArraySet<AgnoPlayerStateListener>
    private lateinit var playerErrorListener: CopyOnWriteArraySet<AgnoErrorListener>
    private lateinit var defaultAnalyticsEventListener: DefaultAnalyticsEventListener
    private lateinit var defaultPlayerStateListener: DefaultPlayerStateListener
    private lateinit var playerStateListener: Player.Listener
    private lateinit var imaAdEventListener: AdEventListener
    private lateinit var imaAdRequestEventListener: AdRequestEventListener
    private lateinit var imaAdErrorListener: AdErrorListener
    private lateinit var mainHandler: Handler
    private lateinit var livestreamEventRunnable: Runnable
    private lateinit var timerRunnable: Runnable

    /**
     * Null until a player is created. Callers must handle the null case.
     */
    private var exoPlayer: ExoPlayer? = null
    private var castStateListener: CastStateListener? = null
    private var castContext: CastContext? = null
    private var audioAttributes: AudioAttributes? = null

    private var castPlayer: CastPlayer? = null

    /**
     * Typed as Player, so it can point at either the ExoPlayer or the CastPlayer.
     */
    private var currentPlayer: Player? = null
    private var pausedWhenEnteringBackground = false
    private var pausedByScroll = false
    private val visibilityThreshold = 0.0

    private var switchingPlayer = false
    private var ignoreUniquePlayEvent = false
    private var isUniquePlayEventSent = false
    private var adsLoader: AgnoImaAdsLoader? = null

    /**
     * A java.util.Timer runs its tasks on its own background thread, not on the main looper.
     */
    private var playerTimer: Timer? = null

    private var isContentPlayEventSent = false
    private var statsTracker: StatsTracker? = null

    private lateinit var scrollListener: ViewTreeObserver.OnScrollChangedListener
    private var agnoPlayerExpandedView: AgnoPlayerExpandedView? = null
    private var openAdvancedPlayerExpanded: Boolean = false

    private var shareCallback: ((item: PlayerItem) -> Unit)? = null

    private var onFullScreenRequestedCallback: ((isFullScreenRequested: Boolean) -> Unit)? = null

    // helper variable to track the livestream for the view event
    private var livestreamPinEventTimeInSeconds = 0

    private var trackedCimdataForCurrentItem: Boolean = false

    companion object {
        private const val TAG = "AgnoExoMediaPlayer"

        /**
         * 10 * 1000 = 10,000, which is 10 seconds in the milliseconds ExoPlayer positions use.
         */
        const val DEFAULT_SEEK_VALUE = 10 * 1000
        /**
         * This value is in seconds, unlike DEFAULT_SEEK_VALUE.
         */
        const val LIVE_STREAM_DEFAULT_DELAY_IN_SECONDS = 10
        const val PLAYER_NAME = "agnoplayer-android"
    }

}
