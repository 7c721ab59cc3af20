/*
 * Runs audio playback as a media browser service: an ExoPlayer sits behind a MediaSession, car
 * clients browse a JSON-backed tree, and custom commands plus player and ad callbacks travel as
 * session events. onCreate reads an asset config, builds the session, connector and notification
 * manager, starts the browse tree load and attaches the shared player. A client first sends
 * COMMAND_LOAD_DATA with a PlayerItem, then prepares by media ID. Browse-tree IDs fetch their item
 * through ContentLoader and feed the multi-item preparePlaylist; other IDs are looked up in
 * appAudioSource and feed the single-item preparePlaylist, which rebuilds the ads loader and Mux
 * tracker and starts progress saving. State is shared through currentPlayer, playerItem, adsLoader
 * and serviceScope, and onDestroy tears it all down once, guarded by serviceJob.
 */
package com.dratarel.agno.agnoplayer.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat

import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.ad.AdType
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.content.ContentLoader
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.media.MediaSource
import com.dratarel.agno.agnoplayer.data.model.media.MediaSourceInterface
import com.dratarel.agno.agnoplayer.extensions.getEnrichedVastUrl
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayer
import com.dratarel.agno.agnoplayer.player.exoplayer.AudioPlayerNotificationManager
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.mediasource.AGNO_BROWSABLE_ROOT
import com.dratarel.agno.agnoplayer.player.mediasource.BrowseTree
import com.dratarel.agno.agnoplayer.player.mediasource.MEDIA_SEARCH_SUPPORTED
import com.dratarel.agno.agnoplayer.player.mediasource.extensions.toMediaItem
import com.dratarel.agno.agnoplayer.player.stats.MuxStatsTracker
import com.dratarel.agno.agnoplayer.util.debug
import com.gemius.sdk.stream.Player.EventType
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource

import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import java.util.Properties

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * This service hosts our audio playback, and makes the playback
 * available to the client over a browsing interface.
 */
class AgnoPlayerMediaService : MediaBrowserServiceCompat(), PlayerItemHolder {

    /**
     * A SupervisorJob keeps a failed child coroutine, such as a content fetch, from cancelling the
     * others; its cancelled flag also marks the service as already destroyed.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Coroutines resume on the main thread, the same thread the progress handler posts to, so they
     * can touch the session and player without extra locking.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Created in onCreate; hideNotification passes it a null player to take the notification down.
     */
    private var playerNotificationManager: AudioPlayerNotificationManager? = null
    /**
     * Assigned only by initAdsLoader, so every release is guarded by isInitialized for the case
     * where no single-item prepare has run yet.
     */
    private lateinit var adsLoader: AgnoImaAdsLoader
    private lateinit var imaSdkSettings: ImaSdkSettings

    /**
     * Holds the last saved playback position per player item identifier, written by
     * progressRunnable.
     */
    private lateinit var progressPrefs: SharedPreferences

    /**
     * Lazy, so the tree is built on first use with whatever remoteJsonSource holds at that moment;
     * onCreate sets remoteJsonSource before launching the load, and later changes to it do not
     * reach an already built tree.
     */
    internal val browseTree: BrowseTree by lazy {
        BrowseTree(applicationContext, remoteJsonSource)
    }

    var remoteJsonSource: Uri? = null
    /**
     * Kept so onLoadChildren can join it and answer deferred requests only after the tree has
     * loaded; with no brand identifier it completes at once.
     */
    private var browseTreeLoad: Job? = null

    /**
     * Replaced on each COMMAND_LOAD_DATA; read by the ads loader, the Mux sampling, the stats
     * tracker and the progress saver.
     */
    override var playerItem: PlayerItem? = null

    var androidAutoBrandIdentifier: String? = null
    var brand: String? = null

    /**
     * Derived from the loaded PlayerItem through getEnrichedVastUrl and attached to every media
     * item built in either preparePlaylist.
     */
    var vastUrl: String? = null

    /**
     * The shared instance from ExoPlayerManager; null after onDestroy, which the many safe calls
     * below tolerate.
     */
    internal var currentPlayer: ExoPlayer? = null
    private var statsTracker: StatsTracker? = null

    var licenseKey: String? = null

    /**
     * Replaced by COMMAND_SET_ENVIRONMENT and handed to each new ContentLoader in the browse-tree
     * prepare path.
     */
    var environment = Environment.PROD

    /**
     * Keeps the service in the foreground exactly while the notification is ongoing; when it stops
     * being ongoing the service leaves the foreground but the notification itself stays.
     */
    private val notificationListener = object : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean
        ) {
            super.onNotificationPosted(notificationId, notification, ongoing)
            debug(null, AgnoPlayerMediaService::class.java.simpleName, " onNotificationPosted: Ongoing $ongoing")
            if (ongoing) {
                try {
                    // From Android Q on, startForeground takes a service type, and media playback
                    // is declared here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        this@AgnoPlayerMediaService.startForeground(
                            notificationId,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                        )
                    } else {
                        this@AgnoPlayerMediaService.startForeground(
                            notificationId,
                            notification,
                        )
                    }
                } catch (e: RuntimeException) {
                    // startForeground can throw when the platform refuses a foreground start; the
                    // error is logged and playback continues without foreground status instead of
                    // crashing the service.
                    Log.e(
                        AgnoPlayerMediaService::class.simpleName,
                        "Not allowed to run foreground service",
                        e,
                    )
                }
            } else {
                // Make sure the service is not in the foreground when the playback has stopped.
                this@AgnoPlayerMediaService.stopForeground(false)
            }
        }
    }

    /**
     * Order matters: config before the URL, session before the token and notification manager, and
     * the connector before setPlayer, which calls into it.
     */
    override fun onCreate() {
        super.onCreate()

        // Tapping the session UI opens the app's launch activity; if the package has no launch
        // intent the value is null and the session gets no activity.
        val sessionActivityPendingIntent =
            this.packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                PendingIntent.getActivity(this, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE)
            }

        // Must run first, because androidAutoBrandIdentifier, brand and licenseKey all come from
        // the config asset.
        readConfig(this.baseContext)

        // The System property "agnoplayer.browseTreeUrl" replaces the base address, e.g. with a
        // file: URL to local JSON.
        if (androidAutoBrandIdentifier != null) {
            // The identifier is appended with no separator, so any base given through the system
            // property needs its own trailing slash.
            remoteJsonSource = Uri.parse(
                System.getProperty("agnoplayer.browseTreeUrl", "https://carfeed.example/main/") +
                    androidAutoBrandIdentifier
            )
        }

        // Create a MediaSessionCompat
        mediaSession = MediaSessionCompat(baseContext, "AgnoPlayerMediaService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            // An active session is what lets controllers and the system find and drive it.
            isActive = true
        }

        // sessionToken for MediaSession
        sessionToken = mediaSession.sessionToken

        // The notification listener above moves the service into and out of the foreground as this
        // manager posts notifications.
        playerNotificationManager = AudioPlayerNotificationManager(
            context = this,
            sessionToken = mediaSession.sessionToken,
            notificationListener = notificationListener
        )

        // Load the browse tree when an Android Auto brand identifier is configured.
        browseTreeLoad = serviceScope.launch {
            // Checked again inside the coroutine; without an identifier the job finishes empty and
            // waiting requests are answered from an unloaded tree.
            if (androidAutoBrandIdentifier != null) {
                browseTree.load()
            }
        }

        // One settings object is reused by every ads loader built later; initAdsLoader refreshes
        // its language on each rebuild.
        imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings().apply { setPlayerType("audio_player") }

        mediaSessionConnector = MediaSessionConnector(mediaSession)
        // Prepare and command callbacks from controllers reach AgnoPlaybackPreparer through the
        // connector.
        mediaSessionConnector.setPlaybackPreparer(AgnoPlaybackPreparer())
        mediaSessionConnector.setCustomActionProviders(
            RewindActionProvider(),
            FastForwardActionProvider()
        )
        // Builds queue descriptions for controllers and strips the skip actions.
        mediaSessionConnector.setQueueNavigator(AudioPlayerQueueNavigator(mediaSession))
        // Done after the connector exists, because setPlayer passes the player to
        // mediaSessionConnector, which is lateinit.
        setPlayer(ExoPlayerManager.getPlayerInstance(applicationContext))

        // Assigned before any preparePlaylist can post progressRunnable, the only reader of these
        // preferences.
        progressPrefs = applicationContext.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE)
    }

    /**
     * A missing asset is only logged, leaving brand, the identifier and licenseKey null; that
     * turns off the browse tree load and the ContentLoader branch of onPrepareFromMediaId.
     */
    private fun readConfig(context: Context) {
        try {
            val file = context.assets.open("agnoplay-config.properties")
            val stylingConfig = Properties()
            // use closes the asset stream even when load throws.
            file.use { stylingConfig.load(it) }

            // A null default means an absent key yields null rather than an empty string.
            brand = stylingConfig.getProperty("brand", null)
            androidAutoBrandIdentifier =
                stylingConfig.getProperty("androidAutoBrandIdentifier", null)

            licenseKey = stylingConfig.getProperty("licenseKey", null)
        } catch (e: FileNotFoundException) {
            Log.i(AgnoPlayerMediaService::class.simpleName, "no config file provided")
        }
    }

    /**
     * Replaced with a fresh MediaSource on each COMMAND_LOAD_DATA; the non-browse-tree prepare
     * path searches it for the media ID.
     */
    internal var appAudioSource: MediaSourceInterface? = null

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // then null.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // onDestroy is called directly here and again by the system after stopSelf; the serviceJob
        // check makes the second pass a no-op.
        onDestroy()
        stopForeground(true)
        stopSelf()
    }

    /**
     * Every client gets the same root, whatever its package or hints, with search turned off and
     * content styling turned on.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {

        val rootExtras = Bundle().apply {
            putBoolean(MEDIA_SEARCH_SUPPORTED, false)
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
        }
        return BrowserRoot(AGNO_BROWSABLE_ROOT, rootExtras)
    }

    /**
     * The framework needs sendResult or detach before this method returns, which is why the
     * fallback path below detaches before launching its coroutine.
     */
    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        // An unknown parent, or one with no children, is detached and answered once the browse
        // tree has loaded; a parent still unknown then gets null, which the client sees as an error.
        val resultsSent = browseTree.get(parentMediaId)?.let { children ->
            if (children.isEmpty()) {
                false
            } else {
                result.sendResult(children)
                true
            }
        } ?: false

        if (!resultsSent) {
            result.detach()
            // Runs on the main thread; join returns once the load finishes or is cancelled, and
            // then the tree is asked again.
            serviceScope.launch {
                browseTreeLoad?.join()
                // Whatever the tree holds now is sent as is, including an empty list or null.
                result.sendResult(browseTree.get(parentMediaId))
            }
        }
    }

    /**
     * Rebuilt, and the previous one released, on each single-item prepare, so timeouts and the
     * pre-roll setting come from the current playerItem. One adTimeout value is used for both the
     * VAST and the media load timeout.
     */
    private fun initAdsLoader() {
        // The previous loader is released before a new one replaces it, so only one is tied to the
        // player.
        if (::adsLoader.isInitialized) adsLoader.release()
        adsLoader = AgnoImaAdsLoader.Builder(applicationContext)
            .apply {
                setDebugModeEnabled(false)
                // Set on the shared settings object each build, so a locale change since the last
                // prepare reaches the new loader.
                imaSdkSettings.language = Locale.getDefault().language
                setImaSdkSettings(
                    imaSdkSettings
                )
                // With no adTimeout, the builder's own defaults stay in place for both timeouts.
                playerItem?.adTimeout?.let {
                    setVastLoadTimeoutMs(it)
                }
                playerItem?.adTimeout?.let {
                    setMediaLoadTimeoutMs(it)
                }
                // Defaults to true when there is no player item or it leaves the flag null.
                setPlayAdBeforeStartPosition(playerItem?.playAdBeforeStartPosition ?: true)
                // Each IMA event becomes an EVENT_AD session event. The bundle carries the event
                // type, each adData entry as a string, the ad duration (-1.0 with no ad), the
                // player position only for AD_PROGRESS (0 with no player) and the linear type only
                // when an ad is present.
                setAdEventListener { event ->
                    val bundle = Bundle().apply {
                        putSerializable(EVENT_AD_KEY, event.type)
                        event.adData?.forEach {
                            putString(it.key, it.value)
                        }
                        putDouble(EVENT_AD_DURATION, event.ad?.duration ?: -1.0)
                        if (event.type == AdEvent.AdEventType.AD_PROGRESS) {
                            putLong(EVENT_AD_PROGRESS, currentPlayer?.currentPosition ?: 0L)
                        }
                        if (event.ad?.isLinear == true) {
                            putSerializable(EVENT_AD_TYPE_KEY, AdType.LINEAR)
                        } else if (event.ad?.isLinear == false) {
                            putSerializable(EVENT_AD_TYPE_KEY, AdType.NON_LINEAR)
                        }
                    }
                    mediaSession.sendSessionEvent(EVENT_AD, bundle)
                }
            }.build()

        // Binds the new loader to the current player, so a later setPlayer does not reach an
        // already built loader.
        adsLoader.setPlayer(currentPlayer)
    }

    /**
     * The listener is removed before release so no callbacks reach a released player. Cancelling
     * serviceJob drops pending content loads and browse tree loads; a second call, as after
     * onTaskRemoved, finds it cancelled and tears down nothing again.
     */
    override fun onDestroy() {
        // super runs before the guard, so the framework teardown also happens on the repeated
        // call.
        super.onDestroy()
        if (serviceJob.isCancelled) return
        currentPlayer?.removeAnalyticsListener(analyticsListener)
        currentPlayer?.release()
        ExoPlayerManager.releasePlayer()
        currentPlayer = null
        statsTracker?.release()
        // The connector lets go of the player before the session is deactivated and released.
        mediaSessionConnector.setPlayer(null)
        mediaSession.isActive = false
        mediaSession.release()
        if (::adsLoader.isInitialized) adsLoader.release()
        hideNotification()
        serviceJob.cancel()
        // The handler lives on the main looper and outlives the service, so the progress loop has
        // to be removed explicitly.
        handler.removeCallbacks(progressRunnable)
    }

    /**
     * Passing null removes the player notification, and stopForeground(true) also drops the
     * foreground notification; the analytics listener calls this when the player goes idle or
     * ends.
     */
    fun hideNotification() {
        playerNotificationManager?.showNotificationForPlayer(null)
        stopForeground(true)
    }

    /**
     * Single-item path: the ads loader and Mux tracker are rebuilt from the current playerItem on
     * every call, stats start only when a player item is loaded, and progress saving restarts.
     */
    internal fun preparePlaylist(
        itemToPlay: MediaMetadataCompat,
        playWhenReady: Boolean,
        playbackStartPositionMs: Long,
    ) {
        initAdsLoader()
        configureMux()

        if (playerItem != null) {
            // statsTracker is null here whenever configureMux did not sample this session in, so
            // the safe call skips init.
            statsTracker?.init(
                exoPlayer = currentPlayer!!,
                resolution = Point(0, 0),
                playerView = null,
                playerVersion = AgnoExoMediaPlayer.PLAYER_NAME,
                adsLoader = adsLoader,
                playerItem = playerItem!!
            )
        }

        // playWhenReady is set before stop, which resets the player to idle without clearing that
        // flag, so the new source starts or waits as asked.
        currentPlayer?.playWhenReady = playWhenReady
        currentPlayer?.stop()

        // The VAST URL travels with the media item so the ads loader can request ads for it.
        val mediaItem = itemToPlay.toMediaItem(vastUrl)

        // The ad-insertion provider returns whichever adsLoader is current when the factory asks;
        // no ad view provider is given, since the second lambda returns null.
        val mediaSourceFactory =
            DefaultMediaSourceFactory(DefaultDataSourceFactory(applicationContext, "agno-player"))
                .setLocalAdInsertionComponents({ adsLoader }, { null })

        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        // A start position of C.TIME_UNSET lets the player begin at the item's default position.
        currentPlayer!!.setMediaSource(
            mediaSource,
            playbackStartPositionMs
        )

        currentPlayer?.prepare()
        // Removing before posting keeps a single loop running; a second prepare during playback
        // would otherwise save twice per second.
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }

    private fun configureMux() {
        // The old tracker is always released and cleared, so nothing stays attached when the new
        // item has no Mux ID or is not sampled in.
        statsTracker?.release()
        statsTracker = null

        playerItem?.also { item ->
            item.muxId?.takeIf { it.isNotEmpty() }?.also { muxId ->
                item.muxAnalyticsSampleRate?.takeIf {
                    // A random draw sets the sampling: with a rate of 30, a draw of 0.25 gives 25
                    // and creates the tracker, while a draw of 0.5 gives 50 and leaves it null.
                    ceil(Math.random() * 100) < it
                }?.also {
                    statsTracker = MuxStatsTracker(
                        muxId = muxId,
                        brandName = brand,
                        appContext = baseContext
                    )
                }
            }
        }
    }

    /**
     * Multi-item path used for browse-tree items: it builds no ads loader or stats tracker, starts
     * no progress loop and announces EVENT_MEDIA_LOADED once prepared.
     */
    internal fun preparePlaylist(
        metadataList: List<MediaBrowserCompat.MediaItem>,
        url: String,
        itemToPlay: MediaBrowserCompat.MediaItem?,
        playWhenReady: Boolean,
        playbackStartPositionMs: Long
    ) {
        // A null itemToPlay starts at the first entry; otherwise the window is the item's position
        // in metadataList.
        val initialWindowIndex = if (itemToPlay == null) 0 else metadataList.indexOf(itemToPlay)
        currentPlaylistItems = metadataList

        currentPlayer?.playWhenReady = playWhenReady
        currentPlayer?.stop()

        currentPlayer?.setMediaItems(
            metadataList.map {
                // Every entry gets the same url from the loaded player item along with the VAST
                // URL.
                toMediaItem(it, vastUrl, url)
            },
            initialWindowIndex,
            playbackStartPositionMs
        )

        currentPlayer?.prepare()
        mediaSession.sendSessionEvent(EVENT_MEDIA_LOADED, Bundle())
    }

    /**
     * The last list handed to the multi-item preparePlaylist.
     */
    private var currentPlaylistItems: List<MediaBrowserCompat.MediaItem> = emptyList()

    /**
     * Bound to the main looper, the same thread the serviceScope coroutines use.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every 1000 ms, saves the playback position under the current player item's identifier. Once
     * the player is idle or ended it stops rescheduling itself, and only the single-item
     * preparePlaylist posts it again; onDestroy removes it.
     */
    val progressRunnable = object : Runnable {
        override fun run() {
            // A null player counts as neither idle nor ended, so the position is written as -1 and
            // the loop goes on.
            if (currentPlayer?.playbackState != Player.STATE_IDLE && currentPlayer?.playbackState != Player.STATE_ENDED) {
                val position = currentPlayer?.currentPosition

                val editor = progressPrefs.edit()
                // apply commits in the background, so the once-a-second write does not block the
                // main thread.
                editor.putLong(playerItem?.identifier, position ?: -1).apply()

                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Receives custom commands and prepare requests from the connector.
     */
    inner class AgnoPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {

        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean {
            // Returning true marks a command as handled; false lets the connector offer it to
            // other receivers.
            when (command) {
                COMMAND_LOAD_DATA -> {
                    // The source is replaced before the extras check, so a command without a
                    // player item leaves an empty MediaSource and still counts as handled.
                    appAudioSource = MediaSource()
                    val playerItem: PlayerItem =
                        extras?.getParcelable("bundle_key_player_item") ?: return true
                    (appAudioSource as MediaSource).setData(playerItem)
                    this@AgnoPlayerMediaService.playerItem = playerItem
                    vastUrl = playerItem.getEnrichedVastUrl()
                    // Re-attaches the shared player, which re-registers the analytics listener and
                    // points the connector at it again.
                    setPlayer(ExoPlayerManager.getPlayerInstance(applicationContext))
                    return true
                }

                COMMAND_SET_ENVIRONMENT -> {
                    // A missing or wrongly typed value falls back to PROD.
                    environment = extras?.getSerializable(ENVIRONMENT_VALUE_KEY) as? Environment
                        ?: Environment.PROD
                    return true
                }

                COMMAND_ADJUST_VOLUME -> {
                    // Missing extras set the volume to 0, as does a bundle without the key, since
                    // getFloat defaults to 0.
                    player.volume = extras?.getFloat(VOLUME_VALUE_KEY) ?: 0F
                    return true
                }
            }

            return false
        }

        /**
         * Only prepare and play by media ID are advertised; search and URI preparation do nothing.
         */
        override fun getSupportedPrepareActions(): Long =
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        /**
         * A plain prepare with no media ID is ignored.
         */
        override fun onPrepare(playWhenReady: Boolean) = Unit

        /**
         * IDs found among the browse tree's children go to the ContentLoader path; all others are
         * looked up in appAudioSource.
         */
        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {

            if (browseTree.allChildren.any { it.mediaId == mediaId }) {
                val itemToPlay: MediaBrowserCompat.MediaItem? =
                    browseTree.allChildren.find { item ->
                        item.mediaId == mediaId
                    }

                if (itemToPlay == null) {
                    Log.w("AgnoPlayerMediaService", "Content not found: MediaID=$mediaId")
                    mediaSession.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(
                                PlaybackStateCompat.STATE_ERROR,
                                currentPlayer?.currentPosition ?: 0,
                                1f,
                            )
                            .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, resources.getString(R.string.not_found))
                            .build()
                    )
                } else {
                    // Without a configured brand, a browse-tree ID does nothing at all.
                    if (brand != null) {
                        // Fetching runs in serviceScope, so it is dropped if the service is
                        // destroyed first.
                        serviceScope.launch {
                            val contentLoader = ContentLoader(environment)
                            val jsonPlayerItem = contentLoader.getPlayerItem(
                                brand = brand!!,
                                mediaType = AssetSourceType.PODCAST,
                                licenseKey = licenseKey,
                                identifier = mediaId,
                                playlistIdentifier = null,
                                playbackFeedItems = false,
                            )

                            // Without the extra, C.TIME_UNSET lets the player choose its default
                            // start.
                            val playbackStartPositionMs =
                                extras?.getLong("playback_start_position_ms", C.TIME_UNSET)
                                    ?: C.TIME_UNSET

                            val mediaList = buildPlaylist(itemToPlay, browseTree.allChildren)
                            // If the loader returns nothing or no source URL, nothing is prepared
                            // and no error state is set.
                            jsonPlayerItem?.playerItemSource?.src?.let {
                                preparePlaylist(
                                    metadataList = mediaList,
                                    url = it,
                                    itemToPlay = itemToPlay,
                                    playWhenReady = playWhenReady,
                                    playbackStartPositionMs = playbackStartPositionMs,
                                )
                            }
                        }
                    }
                }
            } else {
                // whenReady defers the lookup until the source has its data; before any
                // COMMAND_LOAD_DATA the source is null and the request is dropped.
                appAudioSource?.whenReady {
                    val itemToPlay: MediaMetadataCompat? = appAudioSource?.find { item ->
                        item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
                    }

                    if (itemToPlay == null) {
                        Log.w("AgnoPlayerMediaService", "Content not found: MediaID=$mediaId")
                        mediaSession.setPlaybackState(
                            PlaybackStateCompat.Builder()
                                .setState(
                                    PlaybackStateCompat.STATE_ERROR,
                                    currentPlayer?.currentPosition ?: 0,
                                    1f,
                                )
                                .setErrorMessage(
                                    PlaybackStateCompat.ERROR_CODE_APP_ERROR,
                                    resources.getString(R.string.not_found)
                                )
                                .build()
                        )
                    } else {
                        // Set the ExoPlayer's timeline to be an audiosource with the single selected
                        // item.
                        val playbackStartPositionMs =
                            extras?.getLong("playback_start_position_ms", C.TIME_UNSET)
                                ?: C.TIME_UNSET

                        preparePlaylist(
                            itemToPlay = itemToPlay,
                            playWhenReady = playWhenReady,
                            playbackStartPositionMs = playbackStartPositionMs
                        )
                    }
                }
            }
        }

        /**
         * Keeps each child whose description equals the chosen item's by ==, so the list holds the
         * item itself plus any child with an equal description.
         */
        fun buildPlaylist(
            item: MediaBrowserCompat.MediaItem,
            children: List<MediaBrowserCompat.MediaItem>
        ): List<MediaBrowserCompat.MediaItem> {
            return children.filter { it.description == item.description }
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
            // Preparing from a URI is not supported.
        }
    }

    /**
     * Turns player callbacks into session events and error states for connected controllers.
     */
    private val analyticsListener = object : AnalyticsListener {
        // Each play or pause change is reported with the playback position at the event.
        override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
            if (isPlaying) {
                mediaSession.sendSessionEvent(
                    NEW_PROGRAM_EVENT_SESSION_TAG,
                    Bundle().apply {
                        putSerializable(EVENT_TYPE_KEY, EventType.PLAY)
                        putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                    },
                )
            } else {
                mediaSession.sendSessionEvent(
                    NEW_PROGRAM_EVENT_SESSION_TAG,
                    Bundle().apply {
                        putSerializable(EVENT_TYPE_KEY, EventType.PAUSE)
                        putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                    },
                )
            }
        }

        override fun onPositionDiscontinuity(
            eventTime: AnalyticsListener.EventTime,
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only user seeks are reported; transitions, removals and other discontinuities are
            // ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                mediaSession.sendSessionEvent(
                    NEW_PROGRAM_EVENT_SESSION_TAG,
                    Bundle().apply {
                        putSerializable(EVENT_TYPE_KEY, EventType.SEEK)
                        putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                    },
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
            // Only HTTP response-code failures set an error state and send an event here; other
            // load errors pass without notice.
            when (error) {
                is HttpDataSource.InvalidResponseCodeException -> {
                    mediaSession.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(
                                PlaybackStateCompat.STATE_ERROR,
                                currentPlayer?.currentPosition ?: 0,
                                1f,
                            )
                            .setErrorMessage(
                                PlaybackStateCompat.ERROR_CODE_APP_ERROR,
                                resources.getString(R.string.loading_error)
                            )
                            .build()
                    )
                    mediaSession.sendSessionEvent(
                        NEW_EVENT_ERROR,
                        Bundle().apply {
                            putString(EVENT_ERROR_KEY, error.message)
                        },
                    )
                }
            }
        }

        // The raw state event is always sent first. READY shows the notification, and with
        // playWhenReady also reports playing; BUFFERING reports waiting; IDLE and ENDED hide the
        // notification and leave the foreground.
        override fun onPlayerStateChanged(
            eventTime: AnalyticsListener.EventTime,
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            with(mediaSession) {
                sendSessionEvent(
                    EVENT_PLAYER_STATE_CHANGED,
                    Bundle().apply {
                        putInt(PLAYBACK_STATE_KEY, playbackState)
                        putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                        putBoolean(PLAYBACK_WHEN_READY_KEY, playWhenReady)
                    },
                )
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    playerNotificationManager?.showNotificationForPlayer(currentPlayer)
                    if (playWhenReady) {
                        mediaSession.sendSessionEvent(
                            EVENT_MEDIA_PLAYING,
                            Bundle().apply {
                                putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                            },
                        )
                    }
                }

                Player.STATE_BUFFERING -> mediaSession.sendSessionEvent(
                    EVENT_MEDIA_WAITING,
                    Bundle().apply {
                        putLong(EVENT_TIME_KEY, eventTime.eventPlaybackPositionMs)
                    },
                )

                else -> hideNotification()
            }
        }

        // A fatal player error sets the session to an error state with the exception message and
        // sends a STOP program event.
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(
                        PlaybackStateCompat.STATE_ERROR,
                        currentPlayer?.currentPosition ?: 0,
                        1f,
                    )
                    .setErrorMessage(
                        PlaybackStateCompat.ERROR_CODE_APP_ERROR,
                        error.message
                    )
                    .build()
            )
            mediaSession.sendSessionEvent(
                NEW_PROGRAM_EVENT_SESSION_TAG,
                Bundle().apply {
                    putSerializable(EVENT_TYPE_KEY, EventType.STOP)
                },
            )
        }
    }

    /**
     * Removing before adding keeps a repeated call with the same instance, as COMMAND_LOAD_DATA
     * makes, from registering the listener twice.
     */
    private fun setPlayer(newPlayer: ExoPlayer?) {
        currentPlayer = newPlayer
        currentPlayer?.removeAnalyticsListener(analyticsListener)
        mediaSessionConnector.setPlayer(currentPlayer)
        currentPlayer?.addAnalyticsListener(analyticsListener)
        // The player then pauses when audio would suddenly switch to the speaker, for example when
        // headphones are unplugged.
        currentPlayer?.setHandleAudioBecomingNoisy(true)
    }

    private inner class AudioPlayerQueueNavigator(mediaSession: MediaSessionCompat) :
        TimelineQueueNavigator(mediaSession) {
        /**
         * The media ID comes from the item at windowIndex, while title, description, subtitle and
         * artwork come from the player's current metadata.
         */
        override fun getMediaDescription(
            player: Player,
            windowIndex: Int,
        ): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder()
                .setMediaId(player.getMediaItemAt(windowIndex).mediaId)
                .setTitle(player.mediaMetadata.title)
                .setDescription(player.mediaMetadata.description)
                .setSubtitle(player.mediaMetadata.subtitle)
                .setIconUri(player.mediaMetadata.artworkUri)
                .build()
        }

        override fun getSupportedQueueNavigatorActions(player: Player): Long {
            // ANDing with the inverted flags clears just the skip-to-next and skip-to-previous
            // bits and keeps every other action the base class reports.
            val navigatorActions = super.getSupportedQueueNavigatorActions(player)
            return navigatorActions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT.inv() and
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS.inv()
        }
    }

    /**
     * Adds a rewind button to the session; at a position of 45000 ms, pressing it seeks to 15000
     * ms.
     */
    class RewindActionProvider : MediaSessionConnector.CustomActionProvider {
        companion object {
            private const val ACTION_REWIND = "com.agno.agnoplay.ACTION_REWIND"
            private const val FAST_REWIND_INCREMENT_MS = 30000
        }

        override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
            if (action == ACTION_REWIND) {
                player.seekTo(player.currentPosition - FAST_REWIND_INCREMENT_MS)
            }
        }

        override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
            return PlaybackStateCompat.CustomAction.Builder(
                ACTION_REWIND,
                "rewind",
                R.drawable.ic_fast_rewind
            ).build()
        }
    }

    /**
     * Adds a fast-forward button; at 45000 ms, pressing it seeks to 75000 ms.
     */
    class FastForwardActionProvider : MediaSessionConnector.CustomActionProvider {
        companion object {
            private const val ACTION_FAST_FORWARD = "com.agno.agnoplay.ACTION_FAST_FORWARD"
            private const val FAST_FORWARD_INCREMENT_MS = 30000
        }

        override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
            if (action == ACTION_FAST_FORWARD) {
                player.seekTo(player.currentPosition + FAST_FORWARD_INCREMENT_MS)
            }
        }

        override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
            return PlaybackStateCompat.CustomAction.Builder(
                ACTION_FAST_FORWARD,
                "Fast Forward",
                R.drawable.ic_fast_forward
            ).build()
        }
    }

    /**
     * Command names and event or bundle keys that controllers must match exactly when they send
     * commands or read session events.
     */
    companion object {
        const val COMMAND_LOAD_DATA = "cmd_load_data"
        const val COMMAND_ADJUST_VOLUME = "cmd_adjust_volume"
        const val COMMAND_SET_ENVIRONMENT = "cmd_environment"

        const val NEW_PROGRAM_EVENT_SESSION_TAG = "onNewProgramEvent"
        const val EVENT_TYPE_KEY = "eventType"
        const val EVENT_TIME_KEY = "eventTime"
        const val EVENT_PLAYER_STATE_CHANGED = "onPlaybackStateChanged"
        const val NEW_EVENT_ERROR = "onEventError"
        const val EVENT_MEDIA_LOADED = "eventMediaLoaded"
        const val EVENT_MEDIA_PLAYING = "eventMediaPlaying"
        const val EVENT_MEDIA_WAITING = "eventMediaWaiting"
        const val EVENT_ERROR_KEY = "eventError"
        const val EVENT_AD_KEY = "eventAd"
        const val EVENT_AD_DURATION = "adDuration"
        const val EVENT_AD_PROGRESS = "adProgress"
        const val EVENT_AD_TYPE_KEY = "eventAdData"
        const val PLAYBACK_STATE_KEY = "playbackState"
        const val PLAYBACK_WHEN_READY_KEY = "playbackWhenReady"

        const val EVENT_AD = "ad"

        const val ENVIRONMENT_VALUE_KEY = "environment"

        const val VOLUME_VALUE_KEY = "volume"
    }
}
