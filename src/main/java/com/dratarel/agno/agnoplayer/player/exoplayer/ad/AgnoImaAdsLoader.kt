package com.dratarel.agno.agnoplayer.player.exoplayer.ad

import android.content.Context
import com.dratarel.agno.agnoplayer.analytics.ad.AdRequestEventListener
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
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
 * IMA reports ad events only for loaded ads. No ad server can be reached here, so no ad loads and
 * the ad options (timeouts, pre-roll, debug mode) and the event listener take no effect.
 */
class AgnoImaAdsLoader private constructor(
    private val context: Context,
    private val imaSdkSettings: ImaSdkSettings,
    private val adErrorListener: AdErrorEvent.AdErrorListener?,
    private val adRequestEventListener: AdRequestEventListener?,
) : AdsLoader {

    private val imaAdsLoaders = HashMap<AdsMediaSource, ImaAdsLoader>()

    class Builder(private val context: Context) {
        private var imaSdkSettings: ImaSdkSettings? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null
        private var adRequestEventListener: AdRequestEventListener? = null

        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = apply { this.imaSdkSettings = imaSdkSettings }
        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }
        fun setAdRequestEventListener(listener: AdRequestEventListener) = apply { adRequestEventListener = listener }

        // Options and events of loaded ads, which never load here (see the class comment).
        fun setAdEventListener(listener: AdEvent.AdEventListener) = this
        fun setDebugModeEnabled(enabled: Boolean) = this
        fun setVastLoadTimeoutMs(timeoutMs: Int) = this
        fun setMediaLoadTimeoutMs(timeoutMs: Int) = this
        fun setPlayAdBeforeStartPosition(playAdBeforeStartPosition: Boolean) = this

        fun build() = AgnoImaAdsLoader(
            context,
            imaSdkSettings ?: ImaSdkFactory.getInstance().createImaSdkSettings(),
            adErrorListener,
            adRequestEventListener,
        )
    }

    /** No ad media is played, so the player's ad playback is not followed. */
    override fun setPlayer(player: Player?) {}

    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        val adTagUrl = adTagDataSpec.uri.toString()
        val imaAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, imaSdkSettings)
        imaAdsLoader.addAdErrorListener {
            adErrorListener?.onAdError(it)
            eventListener.onAdPlaybackState(AdPlaybackState(adsId))
        }
        imaAdsLoaders.put(adsMediaSource, imaAdsLoader)?.release()
        adRequestEventListener?.onAdRequested(adTagUrl)
        imaAdsLoader.requestAds(ImaSdkFactory.getInstance().createAdsRequest().apply { this.adTagUrl = adTagUrl })
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        imaAdsLoaders.remove(adsMediaSource)?.release()
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: java.io.IOException,
    ) {}

    override fun release() {
        imaAdsLoaders.values.forEach { it.release() }
        imaAdsLoaders.clear()
    }
}
