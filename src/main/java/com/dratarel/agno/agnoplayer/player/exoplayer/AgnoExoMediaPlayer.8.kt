package com.dratarel.agno.agnoplayer.player.exoplayer

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.plugin.AgnoplayDataPluginAnalyticsListener
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.exoplayer.cast.CastMediaItemConverter
import com.dratarel.agno.agnoplayer.player.stats.MuxStatsTracker
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import com.dratarel.agno.agnoplayer.util.observeOnce
import com.gemius.sdk.stream.PlayerData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import java.util.concurrent.CopyOnWriteArraySet
import org.koin.core.component.get
import timber.log.Timber

// This file is an excerpt: it shows one part of the class AgnoExoMediaPlayer. This part covers
// lifecycle and picture-in-picture callbacks, switching between the local and Cast players,
// Chromecast support, artwork, analytics and Mux setup. Members used here but declared in
// other parts of the class:
//   fun getAgnoPlayerView(): AgnoPlayerView
//   fun getExoPlayerViewModel(): AgnoExoMediaPlayerViewModel
//   fun addAnalyticsListener(analyticsEventListener: AnalyticsEventListener)
//   fun removeAnalyticsListener(analyticsEventListener: AnalyticsEventListener)
//   fun requireExoPlayer(): ExoPlayer
//   fun stop()
//   fun preparePlayerItem(playerItem: PlayerItem, autoPlay: Boolean, uniquePlay: Boolean)
//   fun createMediaItemFromPlayerItem(playerItem: PlayerItem): MediaItem.Builder
//   fun isPlaying(): Boolean
class AgnoExoMediaPlayer(
    view: ViewGroup,
    private val lifecycleOwner: LifecycleOwner
) : AgnoMediaPlayer, DefaultLifecycleObserver, AgoPlayerKoinComponent {

    private val context: Context = view.context
    private val agnoPlayerView = AgnoPlayerView(view, this, lifecycleOwner)
    private val currentMediaType = MutableLiveData<CurrentMediaType>()
    private val imageLoader: ImageLoader = get()
    private val analyticEventListeners = CopyOnWriteArraySet<AnalyticsEventListener>()
    private val defaultAnalyticsEventListener = DefaultAnalyticsEventListener()
    private var exoPlayer: ExoPlayer? = null
    private var currentPlayer: Player? = null

    /**
     * Audio player settings
     */
    private var openAdvancedPlayerExpanded: Boolean = false

    private var shareCallback: ((PlayerItem) -> Unit)? = null

    private val connection: AgnoServiceConnection = get()

    // Chromecast
    private var castContext: CastContext? =
        try {
            // getSharedInstance can throw when Cast cannot start on the device. castContext then
            // stays null, and every Cast path below is skipped through safe calls.
            CastContext.getSharedInstance(context)
        } catch (exception: Exception) {
            Timber.e(RuntimeException("Cannot create Cast context: $exception"))
            null
        }
    private var castPlayer: CastPlayer? = null
    private val castPlayerEventListener = CastPlayerEventListener(castContext, agnoPlayerView)
    private var castStateListener: CastStateListener? = null
    private var switchingPlayer = false
    private var statsTracker: StatsTracker? = null

    init {
        defaultAnalyticsEventListener.analyticsEventListeners = analyticEventListeners
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        getExoPlayerViewModel().agnoMediaPlayerSettings.inPictureInPictureMode =
            isInPictureInPictureMode
        agnoPlayerView.onPictureInPictureModeChanged(
            isInPictureInPictureMode,
            currentMediaType.value ?: CurrentMediaType.VOD,
            castContext != null && castContext?.castState != CastState.NO_DEVICES_AVAILABLE,
            getExoPlayerViewModel().currentPlayerItem
        )
    }

    override fun setShareCallback(shareCallback: (PlayerItem) -> Unit) {
        this.shareCallback = shareCallback
    }

    override fun setAudioPlayerStartsFullscreen(expanded: Boolean) {
        openAdvancedPlayerExpanded = expanded
    }

    override fun setEnvironment(environment: Environment) {
        // Playback is stopped before the environment changes, so nothing keeps playing from the
        // previous one.
        if (isPlaying()) {
            stop()
        }
        getExoPlayerViewModel().setEnvironment(environment)
        connection.setEnvironment(environment)
    }

    override fun onFullScreenChanged(isFullScreen: Boolean) {
        getExoPlayerViewModel().agnoMediaPlayerSettings.fullScreen = isFullScreen
        agnoPlayerView.onFullScreenChanged(isFullScreen)
    }

    /**
     * Set the current player based on whether a Cast session is available
     */
    private fun initializeCurrentPlayer() {
        val currentPlayer: Player =
            if (castPlayer?.isCastSessionAvailable == true) {
                val currentPlayerItem = getExoPlayerViewModel().currentPlayerItem
                if (currentPlayerItem?.chromecastEnabled == true) {
                    // The !! holds because a Cast session can only be reported once castPlayer
                    // exists, and initializeCastPlayer then returns that cached instance.
                    initializeCastPlayer()!!
                } else {
                    requireExoPlayer()
                }
            } else {
                requireExoPlayer()
            }
        // This only attaches the player. The current item is not prepared here.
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
        if (currentPlayer == newPlayer) {
            currentPlayer = newPlayer
            agnoPlayerView.setPlayer(newPlayer)
            return
        }
        if (currentPlayer == null) {
            defaultAnalyticsEventListener.onEvent(
                Event.Created(player = newPlayer), this
            )
        }
        var playWhenReady = false
        currentPlayer?.let {
            // A player that has ended keeps its saved position unless a player switch is under
            // way. In that case the position, item index and playWhenReady are always carried over
            // to the new player.
            if (it.playbackState != Player.STATE_ENDED || switchingPlayer) {
                getExoPlayerViewModel().agnoMediaPlayerSettings.apply {
                    playbackPosition = it.currentPosition
                    currentWindow = it.currentMediaItemIndex
                }
                playWhenReady = it.playWhenReady
            }
            // The old player is stopped and emptied before the swap, so the local and Cast players
            // never hold media at the same time.
            it.stop()
            it.clearMediaItems()
        }

        currentPlayer = newPlayer

        // -1f marks a volume that was never set, and then the new player's own volume is left
        // alone.
        if (getExoPlayerViewModel().agnoMediaPlayerSettings.volume != -1f) {
            when (currentPlayer) {
                exoPlayer -> exoPlayer?.volume =
                    getExoPlayerViewModel().agnoMediaPlayerSettings.volume
                // The Cast session only supports mute here: a stored volume of 0 mutes it and any
                // other value unmutes it.
                castPlayer -> {
                    val mediaRouter = castContext?.sessionManager
                    val castSession = mediaRouter?.currentCastSession
                    castSession?.isMute =
                        getExoPlayerViewModel().agnoMediaPlayerSettings.volume == 0f
                }
            }
        }

        currentPlayer?.addListener(playerStateListener)
        agnoPlayerView.setPlayer(currentPlayer)

        // The current item is re-prepared on the new player without a unique-play flag. It
        // autoplays if the old player was set to play or the caller forces it.
        if (playCurrentPlayerItem) {
            getExoPlayerViewModel().currentPlayerItem?.let {
                preparePlayerItem(it, playWhenReady || forcePlayWhenReady, false)
            }
        }

        defaultAnalyticsEventListener.onEvent(
            Event.Created(player = currentPlayer), this
        )
    }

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
        // The instance is cached, so the listeners below are attached only once.
        if (castPlayer != null) return castPlayer
        val castPlayer =
            castContext?.let { CastPlayer(it, CastMediaItemConverter()).apply { addListener(castPlayerEventListener) } }
        castPlayer?.let {
            it.setSessionAvailabilityListener(
                object : SessionAvailabilityListener {
                    override fun onCastSessionAvailable() {
                        val currentPlayerItem = getExoPlayerViewModel().currentPlayerItem
                        // When a session starts but the item does not allow Chromecast, playback
                        // stays local. The device name is still reported to the view.
                        if (currentPlayerItem?.chromecastEnabled == true) {
                            // This makes setCurrentPlayer keep the position even if the local
                            // player has already ended.
                            switchingPlayer = true
                            setCurrentPlayer(castPlayer)
                            connection.pauseIfNeeded()
                            connection.setCasting(castPlayer)
                        }
                        getAgnoPlayerView().onChromeCastConnectedToDevice(castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName)
                    }

                    override fun onCastSessionUnavailable() {
                        switchingPlayer = true
                        setCurrentPlayer(requireExoPlayer())
                    }
                }
            )
        }

        agnoPlayerView
            .findViewById<PlayerControlView>(R.id.castControlView)
            .setPlayer(castPlayer)
        return castPlayer
    }

    private fun updateChromeCastSupport() {
        // With no devices, or an item that does not allow Chromecast, the button is hidden and any
        // open session is ended without stopping playback on the receiver.
        if (castContext?.castState == CastState.NO_DEVICES_AVAILABLE
            || getExoPlayerViewModel().currentPlayerItem?.chromecastEnabled != true
        ) {
            agnoPlayerView.updateChromeCastAvailability(false)
            castContext?.sessionManager?.endCurrentSession(false)
            return
        }
        agnoPlayerView.updateChromeCastAvailability(true)
        // Any earlier listener is removed first, so repeated calls leave exactly one registered.
        castStateListener?.let { castContext?.removeCastStateListener(it) }

        castStateListener =
            CastStateListener {
                when {
                    // The listener reads the current item each time it fires, so it follows item
                    // changes. A null item counts as castable here but not in the check above.
                    it == CastState.NO_DEVICES_AVAILABLE ||
                        getExoPlayerViewModel().currentPlayerItem?.chromecastEnabled == false ->
                        agnoPlayerView.updateChromeCastAvailability(false)
                    else -> agnoPlayerView.updateChromeCastAvailability(true)
                }
            }

        castContext?.addCastStateListener(castStateListener!!)

        initializeCastPlayer()
    }

    private fun loadNewThumbnail(thumbnailUrl: String?) {
        // A null URL shows the placeholder. Any other URL, blank included, goes to the loader, and
        // the bitmap is applied once, tied to lifecycleOwner.
        if (thumbnailUrl == null) {
            agnoPlayerView.playerView.defaultArtwork =
                ContextCompat.getDrawable(context, R.drawable.missing_thumbnail_left)
        } else {
            val imageLoaderResult = imageLoader.loadImage(imageUrl = thumbnailUrl)
            imageLoaderResult.observeOnce(lifecycleOwner) { bitmap ->
                agnoPlayerView.playerView.defaultArtwork = BitmapDrawable(context.resources, bitmap)
            }
        }
    }

    /**
     * Setup CIM player
     *
     */
    private fun configureCim() {
        val cimId = getExoPlayerViewModel().currentPlayerItem?.cimId
        // A blank or missing cimId passes null to the view model instead of a player.
        val cimPlayer = if (cimId?.isNotBlank() == true) {
            com.gemius.sdk.stream.Player("Agnoplayer-5.2.1", "https://gabe.hit.gemius.pl", cimId, PlayerData()).apply {
                setContext(context)
            }
        } else null
        getExoPlayerViewModel().setCimPlayer(cimPlayer)
    }

    /**
     * Setup Mux player
     *
     */
    private fun configureMux(playerItem: PlayerItem?) {
        // The previous item's tracker is released before the new one is decided, so at most one is
        // ever alive.
        statsTracker?.release()
        statsTracker = null
        playerItem?.let {
            // Math.ceil(Math.random() * 100) gives a whole number from 0 to 100. A tracker is
            // created only when that number is below the sample rate, so a rate of 0 or less never
            // creates one.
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
        // CopyOnWriteArraySet iterates over a snapshot, so removing inside the loop is allowed.
        // This leaves at most one plugin listener per item.
        analyticEventListeners.forEach {
            if (it is AgnoplayDataPluginAnalyticsListener) {
                removeAnalyticsListener(it)
            }
        }
        // The plugin is added only when agnoplayData is true and a capture event type is given.
        if (playerItem.agnoplayData == true && !playerItem.agnoplayDataCaptureEventType.isNullOrEmpty()) {
            addAnalyticsListener(AgnoplayDataPluginAnalyticsListener())
        }
    }

    private fun supportsPipFeature(activity: Activity): Boolean {
        // This is true only on API 26 or later, on devices with the PiP feature, while the
        // activity is currently in PiP.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
            activity.isInPictureInPictureMode
    }

    private val playerStateListener =
        object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Item transitions are forwarded only while the Cast player is active.
                if (currentPlayer is CastPlayer) {
                    getExoPlayerViewModel().updateCastMediaTransition(agnoPlayerView)
                }
            }

            override fun onPlayerErrorChanged(error: PlaybackException?) {
                if (error != null) {
                    Timber.e(error.cause)
                }
            }
        }

    companion object
}
