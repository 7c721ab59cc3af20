/*
 * Filters the analytics stream down to one event type chosen per item and posts a small JSON
 * record for each match to the data service. The network work is queued on a single background
 * thread, so posts leave in event order and the caller does not wait for them.
 */
package com.dratarel.agno.agnoplayer.analytics.plugin

import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.google.gson.Gson
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Captures the events whose type (the event class name, e.g. "Play", any case) is the current
 * item's agnoplayDataCaptureEventType, and posts each as JSON to the data service at
 * `<base URL>events`, off the main thread. Failures are only logged.
 */
class AgnoplayDataPluginAnalyticsListener : AnalyticsEventListener {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
        val item = playerItemHolder.playerItem ?: return
        // The whole class name must match, so "play" picks Play but not Playing; a null capture
        // type matches nothing.
        if (!event.javaClass.simpleName.equals(item.agnoplayDataCaptureEventType, ignoreCase = true)) return
        val body = Gson().toJson(mapOf(
            "type" to event.javaClass.simpleName,
            "name" to event.name,
            "mediaId" to item.mediaId,
            "identifier" to item.identifier,
            "brand" to item.brandName,
        ))
        // Built from Environment.PROD for every item.
        val url = URL(Environment.PROD.baseUrl + "events")
        executor.execute {
            try {
                (url.openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                    // Reading responseCode completes the request; a non-2xx answer is only logged.
                    if (responseCode !in 200..299) Timber.w("Event not taken: %d", responseCode)
                    disconnect()
                }
            } catch (e: Exception) {
                Timber.w(e, "Event not posted")
            }
        }
    }
}
