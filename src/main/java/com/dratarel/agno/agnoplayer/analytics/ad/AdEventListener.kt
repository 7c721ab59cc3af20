/*
 * Sits between the IMA ads loader and two consumers. Every ad event first goes to the analytics
 * listener as zero, one or two Events. It then goes to the CIM tracker, which only acts on play,
 * resume, pause, complete and skip. setExoPlayer should have run before ads play, because CIM ad
 * positions are read from that player and fall back to 0 without it.
 */
package com.dratarel.agno.agnoplayer.analytics.ad

import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.gemius.sdk.stream.AdData
import com.gemius.sdk.stream.Player
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.android.exoplayer2.ExoPlayer

/**
 * Turns IMA ad events into analytics events (as AgnoServiceConnection does for the service) and
 * into CIM ad events. The ad position for CIM comes from the player given to [setExoPlayer].
 */
class AdEventListener(
    private val analyticsEventListener: AnalyticsEventListener,
    private val cimTracker: CimTracker,
    /** Settable, as the CIM player of an item is made after this listener. */
    var cimPlayer: Player?,
    private val playerItemHolder: PlayerItemHolder,
) : AdEvent.AdEventListener {
    private var exoPlayer: ExoPlayer? = null

    fun setExoPlayer(exoPlayer: ExoPlayer) {
        this.exoPlayer = exoPlayer
    }

    override fun onAdEvent(adEvent: AdEvent) {
        val event = when (adEvent.type) {
            AdEventType.STARTED -> {
                // A started ad sends AdBegin before AdImpression. An ad that is null or linear
                // counts as LINEAR; only isLinear == false gives NON_LINEAR.
                send(Event.AdBegin(adType = if (adEvent.ad?.isLinear == false) AdType.NON_LINEAR else AdType.LINEAR))
                Event.AdImpression()
            }
            AdEventType.COMPLETED -> Event.AdEnd()
            AdEventType.AD_BREAK_STARTED -> Event.AdBreakBegin()
            AdEventType.AD_BREAK_ENDED -> Event.AdBreakEnd()
            AdEventType.SKIPPED -> Event.AdSkip()
            AdEventType.LOADED -> Event.AdLoaded()
            AdEventType.FIRST_QUARTILE -> Event.AdFirstQuartile()
            AdEventType.MIDPOINT -> Event.AdMidPoint()
            AdEventType.THIRD_QUARTILE -> Event.AdThirdQuartile()
            AdEventType.AD_BREAK_FETCH_ERROR -> Event.AdBreakFetchError()
            // Only a play error with code "402" is a timeout; every other log is AdLog.
            AdEventType.LOG ->
                if (adEvent.adData?.get("type") == "adPlayError" && adEvent.adData?.get("errorCode") == "402")
                    Event.AdTimeout() else Event.AdLog()
            else -> null
        }
        // Types with no mapping, such as RESUMED or PAUSED, send no analytics event but still
        // reach trackCim.
        event?.let { send(it) }
        trackCim(adEvent)
    }

    private fun send(event: Event) = analyticsEventListener.onEvent(event, playerItemHolder)

    private fun trackCim(adEvent: AdEvent) {
        // Events that carry no ad are not reported to CIM.
        val ad = adEvent.ad ?: return
        val eventType = when (adEvent.type) {
            AdEventType.STARTED, AdEventType.RESUMED -> Player.EventType.PLAY
            AdEventType.PAUSED -> Player.EventType.PAUSE
            AdEventType.COMPLETED -> Player.EventType.COMPLETE
            AdEventType.SKIPPED -> Player.EventType.SKIP
            else -> return
        }
        // A started ad is announced with its name and duration (whole seconds) first.
        val adData = if (adEvent.type == AdEventType.STARTED) AdData(ad.title, ad.duration.toInt()) else null
        // IMA gives the ad duration in seconds as a Double, so 15.9 becomes 15. The position is
        // the player's current position in ms, which CimTracker truncates to whole seconds, so
        // 7450 ms becomes 7.
        cimTracker.onNewAdEvent(cimPlayer, playerItemHolder.playerItem, ad.adId ?: "", exoPlayer?.currentPosition ?: 0L, eventType, adData)
    }
}
