/*
 * Reports each ads request to the analytics listener as one Event.AdLog for the holder's current
 * item, whatever tag URL it was for.
 */
package com.dratarel.agno.agnoplayer.analytics.ad

import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder

/** Called by AgnoImaAdsLoader when it requests ads; reports the request as an [Event.AdLog]. */
class AdRequestEventListener(
    private val analyticsEventListener: AnalyticsEventListener,
    private val playerItemHolder: PlayerItemHolder,
) {
    fun onAdRequested(adTagUrl: String?) {
        analyticsEventListener.onEvent(Event.AdLog(), playerItemHolder)
    }
}
