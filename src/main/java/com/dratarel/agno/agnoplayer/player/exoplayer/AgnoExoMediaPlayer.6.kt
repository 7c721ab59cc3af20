package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.viewModelScope
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdErrorListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdEventListener
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.dratarel.agno.agnoplayer.analytics.stats.StatsTracker
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.model.media.MediaSource
import com.dratarel.agno.agnoplayer.extensions.getEnrichedVastUrl
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayer
import com.dratarel.agno.agnoplayer.player.AgoPlayerKoinComponent
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.ad.AgnoImaAdsLoader
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerMiniPlayerView
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.debug
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AgnoExoMediaPlayer : AgnoMediaPlayer, DefaultLifecycleObserver, AgoPlayerKoinComponent {

    private var exoPlayer: ExoPlayer? = null
    private var castPlayer: CastPlayer? = null
    private var currentPlayer: Player? = null

    internal lateinit var context: Context
    private var isUniquePlayEventSent: Boolean = false
    private var isContentPlayEventSent: Boolean = false
    private var switchingPlayer: Boolean = false
    private var pausedByScroll: Boolean = false

    private lateinit var mediaSourceResolver: MediaSourceResolver
    private lateinit var agnoPlayerView: AgnoPlayerView
    private var miniPlayerView: AgnoPlayerMiniPlayerView? = null
    private var adsLoader: AgnoImaAdsLoader? = null
    private var statsTracker: StatsTracker? = null
    internal lateinit var logLevel: LogLevel
    private var trackedCimdataForCurrentItem = false
    private var getScreenSize: (() -> Point)? = null

    private lateinit var connection: AgnoServiceConnection
    private lateinit var progressPrefs: SharedPreferences

    private var openAdvancedPlayerExpanded: Boolean = false

    private lateinit var defaultAnalyticsEventListener: DefaultAnalyticsEventListener
    private lateinit var imaAdEventListener: AdEventListener
    private lateinit var imaAdRequestEventListener: AdRequestEventListener
    private lateinit var imaAdErrorListener: AdErrorListener

    // Advanced audio-only podcasts are handed to the service connection, everything else
    // is loaded into the exo player or the cast player.
    private fun handlePlayerItem(playerItem: PlayerItem, autoPlay: Boolean, uniquePlay: Boolean) {
        logLevel.debug(TAG, "Handle PlayerItem:  ${playerItem.brandName} - ${playerItem.mediaId}")

        agnoPlayerView.setMediaTitle(playerItem.itemTitle ?: "")
        miniPlayerView?.let {
            it.setPlayerItem(playerItem)
        }
        getExoPlayerViewModel().currentPlayerItem = playerItem
        miniPlayerView?.setConnection(connection)
        miniPlayerView?.showOrHide(playerItem.podcastFeature == PodcastFeature.ADVANCED && playerItem.audioOnly == true)
        // The content play event may fire again for every load, not only unique plays.
        isContentPlayEventSent = false
        if (uniquePlay) {
            // A unique play restarts from startOffset, or 0 when absent. currentWindow is -1
            // without an offset and 0 with one.
            getExoPlayerViewModel().agnoMediaPlayerSettings.playbackPosition = playerItem.startOffset ?: 0L
            if (playerItem.startOffset == null) {
                getExoPlayerViewModel().agnoMediaPlayerSettings.currentWindow = -1
            } else {
                getExoPlayerViewModel().agnoMediaPlayerSettings.currentWindow = 0
            }
            isUniquePlayEventSent = false
            trackedCimdataForCurrentItem = false
            // A unique play always drops the ads loader. A repeat load keeps it only while the
            // VAST tag is unchanged, so ads are not re-requested for the same tag.
            releaseAdsLoader()
        } else {
            if (getExoPlayerViewModel().currentAdsTag != playerItem.vastUrl) {
                releaseAdsLoader()
            }
        }
        // Advanced audio-only podcasts go to the service connection only while not casting. While
        // a cast session is active they fall through to the cast branch below.
        if (playerItem.audioOnly == true && currentPlayer != castPlayer && playerItem.podcastFeature == PodcastFeature.ADVANCED) {
            val nowPlaying = connection.nowPlaying.value
            // cmd_load_data is sent only when the service is on a different media id, so reopening
            // the same episode keeps the service's loaded state.
            if (nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != playerItem.mediaId) {
                connection.sendCommand(
                    "cmd_load_data",
                    MediaSource.createBundle(playerItem)
                )
            }
            // A lazy-loaded item has autoPlayOnlyInView set and is off screen. It is loaded but
            // must not start until it scrolls into view.
            val isLazyLoadingTheCurrentItem =
                getExoPlayerViewModel().currentPlayerItem?.autoPlayOnlyInView == true && !isPlayerVisibleOnScreen()

            connection.transportControls.seekTo(playerItem.startOffset ?: 0L)
            getExoPlayerViewModel().agnoMediaPlayerSettings.playWhenReady =
                autoPlay && !isLazyLoadingTheCurrentItem
            resetTimer()

            defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
            // The order matters because saved progress wins over startOffset. A session that is
            // already playing resumes from the stored position, and one that is started or paused
            // seeks to it. Only a fresh session uses startOffset. getLong returns -1 when nothing
            // was stored for this identifier.
            if (connection.mediaPlayingOrBuffering()) {
                connection.resumePlay(
                    playerItem.mediaId,
                    progressPrefs.getLong(playerItem.identifier, -1)
                )
            } else if (connection.mediaStartedPlayingOrPaused()) {
                connection.transportControls.seekTo(
                    progressPrefs.getLong(playerItem.identifier, -1)
                )
            } else if (getExoPlayerViewModel().agnoMediaPlayerSettings.playWhenReady) {
                connection.playMediaId(
                    playerItem.mediaId,
                    playerItem.startOffset ?: 0L
                )
            } else {
                // Prepare without starting playback
                connection.transportControls.prepareFromMediaId(playerItem.mediaId, null)
                connection.transportControls.seekTo(playerItem.startOffset ?: 0L)
            }

            // The expanded view opens only for a session that has not started yet. Volume is
            // restored to 1 first so a previously muted state does not carry over.
            if (openAdvancedPlayerExpanded && playerItem.podcastFeature == PodcastFeature.ADVANCED) {
                if (!connection.mediaStartedPlayingOrPaused()) {
                    connection.setVolume(1f)
                    showExpandedPlayerView()
                }
            }
        } else {
            // The old exo reference is dropped before initializeCurrentPlayer runs. The equality
            // checks below then compare against whatever that call leaves in exoPlayer and
            // castPlayer.
            exoPlayer = null
            initializeCurrentPlayer()
            if (currentPlayer == exoPlayer) {
                if (uniquePlay) {
                    exoPlayer?.let {
                        configureMux(getExoPlayerViewModel().currentPlayerItem)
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
                if (displayAds) {
                    // The loader is built once and reused until released. adTimeout, when set,
                    // applies to both the VAST load and the ad media load.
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
                    }
                    // The player is attached on every load, including when the loader is reused.
                    adsLoader?.setPlayer(currentPlayer)
                    // With noAds the loader still exists, but the media item gets no ads
                    // configuration, so no ad is requested.
                    if (playerItem.noAds.not()) {
                        mediaItemBuilder.setAdsConfiguration(
                            MediaItem.AdsConfiguration.Builder(
                                Uri.parse(
                                    getEnrichedVastUrl(
                                        playerItem
                                    )
                                )
                            )
                                .build()
                        )
                    }
                }

                // Stats tracking restarts only for a unique play. Without a screen size provider
                // it reports a 0x0 size.
                if (uniquePlay) {
                    exoPlayer?.let {
                        statsTracker?.init(
                            it,
                            getScreenSize?.invoke() ?: Point(0, 0),
                            agnoPlayerView,
                            "agnoplayer-android",
                            if (displayAds) adsLoader else null,
                            playerItem
                        )
                    }
                }

                // Load chapters if chaptersUrl is provided
                if (!playerItem.chaptersUrl.isNullOrBlank() && playerItem.chapters == true) {
                    getExoPlayerViewModel().viewModelScope.launch {
                        val chapters = runBlocking {
                            loadChapters(playerItem)
                        }
                        chapters.let {
                            // Chapters are applied only when the load returned at least one.
                            if (it.isNotEmpty()) {
                                getAgnoPlayerView().applyChaptersForPlayerItem(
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
                        getExoPlayerViewModel().currentPlayerItem?.autoPlayOnlyInView == true && !isPlayerVisibleOnScreen()
                    if (isLazyLoadingTheCurrentItem) {
                        // pausedByScroll records that this item is held back until it becomes
                        // visible.
                        pausedByScroll = true
                    }
                    getExoPlayerViewModel().agnoMediaPlayerSettings.playWhenReady =
                        autoPlay && !isLazyLoadingTheCurrentItem
                    // Audio files never repeat. Other items repeat the whole list only when loop
                    // is set.
                    it.repeatMode =
                        if (isPlayingAudioFile() || !playerItem.loop) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL
                    if (playerItem.audioOnly == true) {
                        val nowPlaying = connection.nowPlaying.value
                        if (nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != playerItem.mediaId) {
                            connection.sendCommand(
                                "cmd_load_data",
                                MediaSource.createBundle(getExoPlayerViewModel().currentPlayerItem!!)
                            )
                        }
                    }
                    // Start position priority: a player switch keeps the saved position, then
                    // startOffset is used. Otherwise setMediaItem(item, true) resets to the
                    // default position.
                    if (switchingPlayer) {
                        it.setMediaItem(mediaItem, getExoPlayerViewModel().agnoMediaPlayerSettings.playbackPosition)
                    } else if (playerItem.startOffset != null) {
                        it.setMediaItem(mediaItem, playerItem.startOffset ?: 0L)
                    } else {
                        it.setMediaItem(mediaItem, true)
                    }
                    it.prepare()
                    defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
                    if (getExoPlayerViewModel().agnoMediaPlayerSettings.playWhenReady) {
                        // Muting needs both muteOnAutoplay and autoplay, and never applies to an
                        // audio file played through the audio player.
                        if (playerItem.muteOnAutoplay == true && playerItem.autoplay == true && !isPlayingAudioFileAndAudioPlayerEnabled()) {
                            setMuted(true)
                        }
                        it.play()
                    } else {
                        it.pause()
                    }
                }
            } else if (currentPlayer == castPlayer) {
                castPlayer?.let {
                    it.repeatMode =
                        if (isPlayingAudioFile() || !playerItem.loop) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ALL
                    // Cast always starts from the saved playback position. It follows autoPlay
                    // directly, without the on-screen check.
                    it.setMediaItem(
                        toCastableItem(playerItem),
                        getExoPlayerViewModel().agnoMediaPlayerSettings.playbackPosition
                    )
                    defaultAnalyticsEventListener.onEvent(Event.MediaLoaded(), this)
                    if (autoPlay) {
                        it.play()
                    } else {
                        it.pause()
                    }
                }
            }

            // Cleared after each exo or cast load, so the next load uses startOffset instead of
            // the saved position. The advanced podcast branch leaves it unchanged.
            switchingPlayer = false
        }
    }

    companion object {
        private val TAG = AgnoExoMediaPlayer::class.java.simpleName
    }
}
