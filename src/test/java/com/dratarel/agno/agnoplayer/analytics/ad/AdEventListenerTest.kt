/*
 * Checks that AdEventListener turns IMA ad events into both analytics Events and calls on a CIM
 * tracking Player. It feeds a full linear ad, a non-linear start, two log errors and a progress
 * event, then compares the event names and the recorded calls.
 */
package com.dratarel.agno.agnoplayer.analytics.ad

import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.cim.CimTracker
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.exoplayer.TrackInfoResolver
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.gemius.sdk.stream.AdData
import com.gemius.sdk.stream.Player
import com.gemius.sdk.stream.PlayerData
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdEventListenerTest {
    /**
     * Every ad lasts 15.0 s, which the CIM AdData is expected to carry as 15.
     */
    private fun ad(id: String, linear: Boolean) = object : Ad {
        override fun getAdId() = id
        override fun getTitle() = "Ad $id"
        override fun getDuration() = 15.0
        override fun isLinear() = linear
    }

    private fun event(type: AdEventType, ad: Ad? = null, data: Map<String, String>? = null) = object : AdEvent {
        override fun getType() = type
        override fun getAd() = ad
        override fun getAdData() = data
    }

    @Test
    fun imaAdEventsBecomeAdEventsAndCimAdEvents() {
        val context = RuntimeEnvironment.getApplication()
        val names = mutableListOf<String>()
        val holder = object : PlayerItemHolder {
            override val playerItem = PlayerItem(mediaId = "m-1")
        }
        val cim = Player("p", "host", "cim-1", PlayerData())
        val listener = AdEventListener(object : AnalyticsEventListener {
            override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
                // Each event must arrive with the same holder the listener was built with.
                assertEquals(holder, playerItemHolder)
                names += event.name
            }
        }, CimTracker(TrackInfoResolver(context), MediaSourceResolver(), context), cim, playerItemHolder = holder)

        val linear = ad("a1", linear = true)
        listOf(
            event(AdEventType.LOADED, linear), event(AdEventType.STARTED, linear),
            event(AdEventType.FIRST_QUARTILE, linear), event(AdEventType.MIDPOINT, linear),
            event(AdEventType.THIRD_QUARTILE, linear), event(AdEventType.COMPLETED, linear),
            event(AdEventType.STARTED, ad("a2", linear = false)),
            event(AdEventType.LOG, data = mapOf("type" to "adPlayError", "errorCode" to "402")),
            event(AdEventType.LOG, data = mapOf("type" to "adPlayError", "errorCode" to "400")),
            event(AdEventType.AD_PROGRESS, linear),
        ).forEach { listener.onAdEvent(it) }

        // Each STARTED gives AdBegin plus AdImpression, log code 402 gives AdTimeout while 400
        // gives a plain AdLog, and AD_PROGRESS gives nothing.
        assertEquals(listOf(
            "AdLoaded", "AdBegin(LINEAR)", "AdImpression", "AdFirstQuartile", "AdMidPoint", "AdThirdQuartile",
            "AdEnd", "AdBegin(NON_LINEAR)", "AdImpression", "AdTimeout", "AdLog",
        ), names)
        // CIM sees only ad starts and completions. Each STARTED gives newAd with title and
        // duration, then a PLAY adEvent with 0 for media m-1, and COMPLETED gives COMPLETE. Loads,
        // quartiles, logs and progress give no call, and the non-linear ad never completes, so it
        // has no COMPLETE.
        assertEquals(listOf(
            Player.Call("newAd", "a1", null, null, AdData("Ad a1", 15)),
            Player.Call("adEvent", "a1", 0, Player.EventType.PLAY, "m-1"),
            Player.Call("adEvent", "a1", 0, Player.EventType.COMPLETE, "m-1"),
            Player.Call("newAd", "a2", null, null, AdData("Ad a2", 15)),
            Player.Call("adEvent", "a2", 0, Player.EventType.PLAY, "m-1"),
        ), cim.calls)
    }
}
