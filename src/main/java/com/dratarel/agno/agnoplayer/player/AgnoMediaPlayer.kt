/*
 * Defines the public player contract: playback state queries, surface and mute control, loading
 * items, listener registration, transport controls, and callbacks for fullscreen,
 * picture-in-picture and sharing. Items are obtained through getPlayerItem or getPlayerItemFromUrl
 * and then passed to load or reload. The companion object offers the same two lookups without a
 * player instance; each call builds a new ContentLoader for the given environment. Listeners are
 * added and removed in matching pairs, one pair for each listener type.
 */
package com.dratarel.agno.agnoplayer.player

import android.view.SurfaceView
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.content.ContentLoader
import com.dratarel.agno.agnoplayer.content.LicenseError
import com.dratarel.agno.agnoplayer.data.model.PlayerItem

interface AgnoMediaPlayer : PlayerItemHolder {

    fun isPlaying(): Boolean

    val playbackState: Int

    fun getBufferedPosition(): Long

    fun getCurrentPosition(): Long

    fun getDuration(): Long

    fun isMuted(): Boolean?

    fun setMuted(muted: Boolean)

    fun setSurfaceView(surfaceView: SurfaceView)

    fun clearVideoSurface()

    fun setEnvironment(environment: Environment)

    /**
     * Unlike the companion version, this takes no environment argument.
     */
    suspend fun getPlayerItem(
        brandId: String,
        type: AssetSourceType,
        licenseKey: String,
        videoId: String,
        preferredProtocol: String? = null,
        playAd: Boolean,
        advertTag: String? = null
    ): PlayerItem

    /**
     * The annotation declares LicenseError for Java callers, who otherwise would not see it as a
     * checked exception.
     */
    @Throws(LicenseError::class)
    suspend fun getPlayerItemFromUrl(
        brandId: String,
        type: AssetSourceType,
        licenseKey: String,
        videoUrl: String,
        preferredProtocol: String? = null,
        playAd: Boolean,
        advertTag: String? = null
    ): PlayerItem

    /**
     * Accepts null as well as an item.
     */
    fun load(playerItem: PlayerItem?)

    fun addAnalyticsListener(analyticsEventListener: AnalyticsEventListener)

    fun removeAnalyticsListener(analyticsEventListener: AnalyticsEventListener)

    fun addErrorListener(errorListener: AgnoErrorListener)

    fun removeErrorListener(errorListener: AgnoErrorListener)

    fun addPlayerStateListener(playerStateListener: AgnoPlayerStateListener)

    fun removePlayerStateListener(playerStateListener: AgnoPlayerStateListener)

    fun play()

    fun canEnterPictureInPicture(): Boolean

    fun pause()

    fun seekTo(positionMilliseconds: Long)

    fun setAudioPlayerStartsFullscreen(expanded: Boolean)

    fun release()

    fun reset()

    fun stop()

    fun openExpandedPlayerView()

    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean)

    fun onFullScreenChanged(isFullScreen: Boolean)

    /**
     * The callback receives a Boolean when fullscreen is requested.
     */
    fun setFullScreenRequestedCallback(fullScreeRequestedCallback: (Boolean) -> Unit)

    fun setRate(rate: Float)

    fun setShareCallback(shareCallback: (PlayerItem) -> Unit)

    fun reload(playerItem: PlayerItem?)

    fun showError(errorMessage: String? = null)

    /**
     * Usable without creating a player; no state is kept between calls.
     */
    companion object {
        // Delegates to a newly created ContentLoader and passes the remaining arguments through
        // unchanged.
        suspend fun getPlayerItem(
            brandId: String,
            type: AssetSourceType,
            licenseKey: String,
            videoId: String,
            preferredProtocol: String? = null,
            playAd: Boolean,
            advertTag: String? = null,
            environment: Environment? = Environment.PROD
        ): PlayerItem = ContentLoader(environment ?: Environment.PROD).getPlayerItem(
            brandId,
            type,
            licenseKey,
            videoId,
            preferredProtocol,
            playAd,
            advertTag
        )

        @Throws(LicenseError::class)
        suspend fun getPlayerItemFromUrl(
            brandId: String,
            type: AssetSourceType,
            licenseKey: String,
            videoUrl: String,
            preferredProtocol: String? = null,
            playAd: Boolean,
            advertTag: String? = null,
            environment: Environment? = Environment.PROD
        ): PlayerItem = ContentLoader(environment ?: Environment.PROD).getPlayerItemFromUrl(
            brandId,
            type,
            licenseKey,
            videoUrl,
            preferredProtocol,
            playAd,
            advertTag
        )
    }
}
