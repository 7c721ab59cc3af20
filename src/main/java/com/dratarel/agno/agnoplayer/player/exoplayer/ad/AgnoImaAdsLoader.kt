/*
 * Keeps one IMA loader and, once its ads load, one AdsManager per AdsMediaSource, so start, stop
 * and release can find and free them. A second start for the same source frees the earlier pair
 * first. Build it through Builder. Call setPlayer before ads load when the start-position rule
 * should use the player's position, and call release when the loader is done.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer.ad

import android.content.Context
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.ads.interactivemedia.v3.api.AdsLoader as ImaAdsLoader

/**
 * ExoPlayer's [AdsLoader] over the IMA SDK: for each ads media source it asks IMA for the ads of
 * the item's VAST tag, tells the [AdRequestEventListener] when it asks and hands IMA's ad errors to
 * the error listener. ExoPlayer always gets an [AdPlaybackState]; when the request fails it has no
 * ad groups, so the content plays.
 *
 * The VAST load timeout goes on each request and debug mode on the IMA settings. When IMA has
 * loaded the ads, their AdsManager gets the event and error listeners and is initialised with the
 * media load timeout and, unless ads before the start position are played, with only the ad
 * breaks after the player's position; ExoPlayer then gets an [AdPlaybackState] with no ad groups,
 * as the ads are not rendered by the player.
 */
class AgnoImaAdsLoader private constructor(
    private val context: Context,
    private val imaSdkSettings: ImaSdkSettings,
    private val adEventListener: AdEvent.AdEventListener?,
    private val adErrorListener: AdErrorEvent.AdErrorListener?,
    private val adRequestEventListener: AdRequestEventListener?,
    private val vastLoadTimeoutMs: Int?,
    private val mediaLoadTimeoutMs: Int?,
    private val playAdBeforeStartPosition: Boolean,
) : AdsLoader {

    /**
     * An entry lives from start until stop or release for that source.
     */
    private val imaAdsLoaders = HashMap<AdsMediaSource, ImaAdsLoader>()
    /**
     * Filled only when IMA reports loaded ads, so a source whose request failed has no entry here.
     */
    private val adsManagers = HashMap<AdsMediaSource, AdsManager>()
    /**
     * When null at load time, no start-position limit is set.
     */
    private var player: Player? = null

    class Builder(private val context: Context) {
        private var imaSdkSettings: ImaSdkSettings? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null
        private var adRequestEventListener: AdRequestEventListener? = null
        private var adEventListener: AdEvent.AdEventListener? = null
        private var debugModeEnabled = false
        private var vastLoadTimeoutMs: Int? = null
        private var mediaLoadTimeoutMs: Int? = null
        /**
         * True by default, so ads before the start position are kept unless the caller turns this
         * off.
         */
        private var playAdBeforeStartPosition = true

        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = apply { this.imaSdkSettings = imaSdkSettings }
        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }
        fun setAdRequestEventListener(listener: AdRequestEventListener) = apply { adRequestEventListener = listener }
        fun setAdEventListener(listener: AdEvent.AdEventListener) = apply { adEventListener = listener }
        /**
         * Only switches debug mode on; false leaves the settings as they were.
         */
        fun setDebugModeEnabled(enabled: Boolean) = apply { debugModeEnabled = enabled }
        fun setVastLoadTimeoutMs(timeoutMs: Int) = apply { vastLoadTimeoutMs = timeoutMs }
        fun setMediaLoadTimeoutMs(timeoutMs: Int) = apply { mediaLoadTimeoutMs = timeoutMs }
        fun setPlayAdBeforeStartPosition(playAdBeforeStartPosition: Boolean) =
            apply { this.playAdBeforeStartPosition = playAdBeforeStartPosition }

        /**
         * Given settings are changed in place, so turning debug on here also turns it on in the
         * caller's object.
         */
        fun build() = AgnoImaAdsLoader(
            context,
            (imaSdkSettings ?: ImaSdkFactory.getInstance().createImaSdkSettings()).apply {
                if (debugModeEnabled) isDebugMode = true
            },
            adEventListener,
            adErrorListener,
            adRequestEventListener,
            vastLoadTimeoutMs,
            mediaLoadTimeoutMs,
            playAdBeforeStartPosition,
        )
    }

    /** Only its position is read, when ads have loaded; no ad media is played on it. */
    override fun setPlayer(player: Player?) {
        this.player = player
    }

    /**
     * Keeps no list, so no content type is refused.
     */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        // The same string goes to the request listener and to the IMA request.
        val adTagUrl = adTagDataSpec.uri.toString()
        // A new IMA loader per start, so each ads media source gets its own callbacks.
        val imaAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, imaSdkSettings)
        imaAdsLoader.addAdErrorListener {
            adErrorListener?.onAdError(it)
            // An ad state with no groups is still sent, so ExoPlayer stops waiting and plays the
            // content.
            eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        }
        imaAdsLoader.addAdsLoadedListener { loadedEvent ->
            val adsManager = loadedEvent.adsManager
            adEventListener?.let { adsManager.addAdEventListener(it) }
            adErrorListener?.let { adsManager.addAdErrorListener(it) }
            // Timeouts are given in milliseconds here.
            adsManager.init(ImaSdkFactory.getInstance().createAdsRenderingSettings().apply {
                mediaLoadTimeoutMs?.let { setLoadVideoTimeout(it) }
                // The content position in milliseconds becomes seconds, for example 95500 ms gives
                // 95.5, so IMA plays only breaks after that point.
                if (!playAdBeforeStartPosition) player?.let { setPlayAdsAfterTime(it.contentPosition / 1000.0) }
            })
            // put returns any manager left from an earlier start for this source, and that one is
            // destroyed.
            adsManagers.put(adsMediaSource, adsManager)?.destroy()
            // Sent after init, so ExoPlayer moves on with an empty ad state once IMA has its
            // manager.
            eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        }
        // Frees a loader left from an earlier start for the same source before the new request
        // goes out.
        imaAdsLoaders.put(adsMediaSource, imaAdsLoader)?.release()
        // Reported before the request is sent, so the listener sees the request ahead of any
        // result.
        adRequestEventListener?.onAdRequested(adTagUrl)
        imaAdsLoader.requestAds(ImaSdkFactory.getInstance().createAdsRequest().apply {
            this.adTagUrl = adTagUrl
            // IMA takes the timeout as a float in milliseconds, for example 8000 becomes 8000.0.
            vastLoadTimeoutMs?.let { setVastLoadTimeout(it.toFloat()) }
        })
    }

    /**
     * After stop, nothing is kept for the source, and a later start begins afresh.
     */
    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        imaAdsLoaders.remove(adsMediaSource)?.release()
        adsManagers.remove(adsMediaSource)?.destroy()
    }

    /**
     * ExoPlayer never gets ad groups from this loader, so it has no ad media to report on.
     */
    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: java.io.IOException,
    ) {}

    /**
     * Frees every loader and manager still held, whichever sources they belong to.
     */
    override fun release() {
        imaAdsLoaders.values.forEach { it.release() }
        imaAdsLoaders.clear()
        adsManagers.values.forEach { it.destroy() }
        adsManagers.clear()
    }
}
