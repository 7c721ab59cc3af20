/*
 * Bridges IMA ad errors to the analytics listener, attributing each to the item in the shared
 * holder; a null error message yields an event named plain "Error".
 */
package com.dratarel.agno.agnoplayer.analytics.ad

import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.google.ads.interactivemedia.v3.api.AdErrorEvent

/** Reports an IMA ad error as an [Event.Error] with the error's message. */
class AdErrorListener(
    private val analyticsEventListener: AnalyticsEventListener,
    private val playerItemHolder: PlayerItemHolder,
) : AdErrorEvent.AdErrorListener {
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        analyticsEventListener.onEvent(Event.Error(message = adErrorEvent.error.message), playerItemHolder)
    }
}
