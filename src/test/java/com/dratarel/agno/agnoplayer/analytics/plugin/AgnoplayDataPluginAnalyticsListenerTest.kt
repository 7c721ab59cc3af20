/*
 * Passes a sequence of progress events through distinctUntilChangedByName into
 * AgnoplayDataPluginAnalyticsListener. It checks that only the holder's capture type reaches the
 * local content service, once per distinct event name, and with the media id.
 */
package com.dratarel.agno.agnoplayer.analytics.plugin

import androidx.lifecycle.MutableLiveData
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.util.distinctUntilChangedByName
import com.dratarel.agno.contentservice.ContentServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgnoplayDataPluginAnalyticsListenerTest {
    @Test
    fun capturesOnlyItsEventTypeAndPostsToDataService() {
        // The base URL property points the plugin's posts at this local service and is cleared
        // after the block.
        ContentServiceStandIn().start().use { service ->
            System.setProperty("agnoplayer.baseUrl", service.baseUrl)
            val holder = object : PlayerItemHolder {
                override val playerItem = PlayerItem(mediaId = "m-1", agnoplayDataCaptureEventType = "fivePercentProgress")
            }
            val plugin = AgnoplayDataPluginAnalyticsListener()
            // The player's progress channel: a repeat of the same name is dropped before listeners.
            val channel = MutableLiveData<Event>()
            channel.distinctUntilChangedByName().observeForever { it?.let { e -> plugin.onEvent(e, holder) } }
            // The second FivePercentProgress(5) has the same name as the one before it and is
            // dropped; Play and Pause are not the capture type.
            listOf(Event.Play(0), Event.FivePercentProgress(5), Event.FivePercentProgress(5),
                Event.Pause(10), Event.FivePercentProgress(10)).forEach { channel.value = it }

            val deadline = System.currentTimeMillis() + 5000
            while (service.events.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // An extra wait after two posts, so a third, unwanted post would still be caught.
            Thread.sleep(200)
            assertEquals(listOf("FivePercentProgress(5)", "FivePercentProgress(10)"),
                service.events.map { Regex("\"name\":\"([^\"]+)\"").find(it)!!.groupValues[1] })
            assertEquals(true, service.events.all { it.contains("\"mediaId\":\"m-1\"") })
        }
        System.clearProperty("agnoplayer.baseUrl")
    }
}
