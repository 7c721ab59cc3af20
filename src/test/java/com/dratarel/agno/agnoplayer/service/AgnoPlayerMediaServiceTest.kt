/*
 * Drives the media browser service end to end under Robolectric through AgnoServiceConnection.
 * Shadowed session and controller classes route controller calls through MediaSessionBridge to the
 * service's own session. `start` resets the library singletons and builds the service, applying
 * the optional configuration before `create`. It then reads the private session by reflection,
 * points the bridge at it, registers the service's binder for binding, connects, and records
 * analytics event names. `prepare` loads a WAV item by command, then plays or prepares it and
 * waits for the matching state. `tearDown` destroys the service and clears the system property.
 */
package com.dratarel.agno.agnoplayer.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.media.session.MediaSession
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.analytics.ad.AdType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.data.model.media.MediaSource
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService.Companion as MS
import com.dratarel.agno.agnoplayer.resetLibrarySingletons
import com.dratarel.agno.agnoplayer.writeWav
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * These shadows work through MediaSessionBridge, which `start` points at this service's session
 * before any controller is used.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgedMediaSession::class, BridgedMediaController::class, BridgedTransportControls::class])
class AgnoPlayerMediaServiceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, AgnoPlayerMediaService::class.java)
    private lateinit var controller: ServiceController<AgnoPlayerMediaService>
    private lateinit var service: AgnoPlayerMediaService
    private lateinit var connection: AgnoServiceConnection
    private lateinit var session: MediaSessionCompat
    private val events = mutableListOf<String>()
    /**
     * Read on every access, so it always returns the current shared instance after a singleton
     * reset.
     */
    private val player get() = ExoPlayerManager.getPlayerInstance(app)
    /**
     * Stays null until the connection has received a playback state.
     */
    private val state get() = connection.playbackState.value?.state

    private fun start(configure: AgnoPlayerMediaService.() -> Unit = {}) {
        // The singletons are reset first so that no player or state carries over from an earlier
        // test.
        resetLibrarySingletons()
        controller = Robolectric.buildService(AgnoPlayerMediaService::class.java)
        // `configure` runs before `create`, so any fields it sets are already in place when
        // `onCreate` reads them.
        service = controller.get().apply(configure)
        controller.create()
        session = AgnoPlayerMediaService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat
        // The bridge is a static object, so its controllers and queue are cleared each time to
        // stop state leaking between tests.
        MediaSessionBridge.controllers.clear()
        MediaSessionBridge.queue = null
        MediaSessionBridge.session = session.mediaSession as MediaSession
        // The binder from `onBind` for the browser service interface is registered with
        // Robolectric, so binding to `component` receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        connection = AgnoServiceConnection(app, component)
        connection.add(object : AnalyticsEventListener {
            override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
                events += event.name
            }
        })
        // Idling lets the connection finish connecting before the test continues.
        idle()
    }

    /**
     * With the default of 0, the looper runs only the tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Advances the main looper (and lets IO threads run) until [done]. */
    private fun await(done: () -> Boolean) {
        // Tries up to 500 rounds of 10 ms real sleep plus 100 ms looper time, about 50 s of
        // virtual time. The final assert fails with a message if the condition never holds.
        repeat(500) { if (done()) return; Thread.sleep(10); idle(100) }
        assertTrue("condition not reached", done())
    }

    /** Loads an ADVANCED audio-only item from a local WAV and prepares it. */
    private fun prepare(seconds: Double, play: Boolean): PlayerItem {
        // The file name is fixed, so a second call within one test overwrites the first file.
        val wav = writeWav(File(tmp.root, "episode.wav"), seconds)
        val item = PlayerItem(
            identifier = "ep-1", mediaId = "m1", itemTitle = "Episode", url = wav.toURI().toString(),
            audioOnly = true, podcastFeature = PodcastFeature.ADVANCED,
        )
        // The item is sent as a bundle first. The transport controls then address it only by its
        // media id, "m1".
        connection.sendCommand(MS.COMMAND_LOAD_DATA, MediaSource.createBundle(item))
        idle()
        if (play) connection.transportControls.playFromMediaId("m1", null)
        else connection.transportControls.prepareFromMediaId("m1", null)
        // Playing waits for PLAYING, while preparing ends in PAUSED.
        await { state == if (play) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED }
        return item
    }

    @After
    fun tearDown() {
        // System properties are global to the JVM, so the browse tree URL set by one test is
        // removed here.
        System.clearProperty("agnoplayer.browseTreeUrl")
        controller.destroy()
    }

    @Test
    fun connectsAndSendsTheEnvironment() {
        // Only PROD exists, so the service's value is cleared to see it arrive.
        val environment = AgnoPlayerMediaService::class.java.getDeclaredField("environment")
            .apply { isAccessible = true }
        // The service starts with no environment and still ends up with PROD, so the connection
        // delivers its environment when it connects.
        start { environment.set(this, null) }
        assertEquals(true, connection.isConnected.value)
        assertEquals(Environment.PROD, service.environment)

        // After clearing it again, setting the environment on the connection pushes it to the
        // running service.
        environment.set(service, null)
        connection.environment = Environment.PROD
        idle()
        assertEquals(Environment.PROD, service.environment)
    }

    @Test
    fun playsTheLoadedItemAndReportsItsEvents() {
        start()
        val item = prepare(seconds = 10.0, play = false)
        assertEquals(item, connection.playerItem)
        val nowPlaying = connection.nowPlaying.value!!
        assertEquals("m1", nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        assertEquals("Episode", nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // After a seek to 4000 ms and a little over a second of looper time, the position is
        // stored in `progress_prefs` under the item's identifier "ep-1", not its media id.
        connection.transportControls.seekTo(4000)
        idle(1100)
        val prefs = app.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE)
        assertEquals(4000L, prefs.getLong("ep-1", -1))

        connection.transportControls.play()
        await { player.playbackState == com.google.android.exoplayer2.Player.STATE_ENDED }
        idle()
        // BUFFERING is reported both as media waiting and as a playback state, hence Waiting twice;
        // whether the seek buffers, and how far the audio has run when play is reported, depend on
        // timing (Robolectric's audio track takes the file at once).
        val seen = events.filter { it != "Waiting(4000)" }
        assertEquals(
            listOf("Waiting", "Waiting", "Seeking", "Seeked", "Playing", "ContentPlay", "Play", "Ended", "Waiting", "Pause"),
            seen.map { it.substringBefore("(") },
        )
        // Index 2 and 3 are the seek pair. Both carry the seek target of 4000 ms.
        assertEquals(listOf("Seeking(4000)", "Seeked(4000)"), seen.subList(2, 4))
        // Play is reported at or after the seek point.
        assertTrue(seen[6].removeSurrounding("Play(", ")").toLong() >= 4000)
        // Ended is reported at or after the full 10 s, that is 10000 ms, of the file.
        assertTrue(seen[7].removeSurrounding("Ended(", ")").toLong() >= 10000)
    }

    @Test
    fun savedProgressOutlivesTheService() {
        start()
        prepare(seconds = 10.0, play = false)
        connection.transportControls.seekTo(3000)
        idle(1100)
        // Destroying the service and running 2.1 s of looper time leaves the saved 3000 ms
        // untouched, so the stored progress survives the service.
        controller.destroy()
        idle(2100)
        assertEquals(3000L, app.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE).getLong("ep-1", 0))
    }

    @Test
    fun unknownMediaIdIsAnError() {
        start()
        connection.sendCommand(MS.COMMAND_LOAD_DATA, MediaSource.createBundle(PlayerItem(mediaId = "m1")))
        idle()
        // Only "m1" is loaded, so preparing any other id puts the session in STATE_ERROR with the
        // not_found string as its message.
        connection.transportControls.prepareFromMediaId("unknown", null)
        idle()
        assertEquals(PlaybackStateCompat.STATE_ERROR, state)
        assertEquals(app.getString(R.string.not_found), connection.playbackState.value?.errorMessage)
    }

    @Test
    fun adjustsVolumeAndMutesWithoutAValue() {
        start()
        connection.setVolume(0.4f)
        idle()
        assertEquals(0.4f, player.volume)
        // The adjust command with no volume value mutes the player, taking it to 0.
        connection.sendCommand(MS.COMMAND_ADJUST_VOLUME, Bundle())
        idle()
        assertEquals(0f, player.volume)
    }

    @Test
    fun seekActionsMoveThePosition() {
        start()
        prepare(seconds = 80.0, play = false)
        // On the 80 s file, starting from 40 s: the fast-forward action adds 30 s (to 70 s) and
        // rewind subtracts 30 s. `forward` and `rewind` on the connection move by their given
        // amounts: 40 + 5 = 45 s, then 45 − 10 = 35 s.
        connection.transportControls.seekTo(40_000)
        idle()
        connection.transportControls.sendCustomAction("com.agno.agnoplay.ACTION_FAST_FORWARD", null)
        idle()
        assertEquals(70_000L, player.currentPosition)
        connection.transportControls.sendCustomAction("com.agno.agnoplay.ACTION_REWIND", null)
        idle()
        assertEquals(40_000L, player.currentPosition)
        connection.forward(5_000)
        idle()
        assertEquals(45_000L, player.currentPosition)
        connection.rewind(10_000)
        idle()
        assertEquals(35_000L, player.currentPosition)
    }

    @Test
    fun browseTreeLoadsFromLocalJsonAndAnswersChildren() {
        val tab = File(tmp.root, "tab.json").apply {
            writeText("""{"items":[{"title":"Episode 1","source":{"id":"ep1","url":"file:/e1.mp3"}}]}""")
        }
        // The tabs file is named after the brand identifier and sits in the folder given by the
        // system property, which is where the service is expected to find it for `brand-x`.
        File(tmp.root, "brand-x").writeText(
            """{"tabs":[{"title":"Podcasts","imageUrl":"file:/i.png","href":"${tab.toURI()}"}]}"""
        )
        System.setProperty("agnoplayer.browseTreeUrl", tmp.root.toURI().toString())
        start { androidAutoBrandIdentifier = "brand-x" }

        // The root id is "/". `getBoolean` is given a default of true for search, so the false
        // only passes if the extras state it outright.
        val root = service.onGetRoot("client", 0, null)!!
        assertEquals("/", root.rootId)
        assertEquals(false, root.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED", true))
        assertEquals(true, root.extras.getBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED"))

        val children = mutableMapOf<String, List<MediaBrowserCompat.MediaItem>>()
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        idle()
        val callback = object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaBrowserCompat.MediaItem>) {
                children[parentId] = items
            }

            override fun onError(parentId: String) {
                children[parentId] = emptyList()
            }
        }
        browser.subscribe("/", callback)
        browser.subscribe("Podcasts", callback)
        // An unknown parent is answered, with an error, once the tree has loaded.
        browser.subscribe("Unknown", callback)
        // All three subscriptions must be answered. Errors are stored as empty lists, which is why
        // the unknown parent still counts.
        await { children.size == 3 }
        assertEquals(listOf("Podcasts"), children["/"]!!.map { it.mediaId })
        val episode = children["Podcasts"]!!.single()
        assertEquals("ep1", episode.mediaId)
        // Items built from a `source` are playable leaves.
        assertTrue(episode.isPlayable)
        browser.disconnect()
    }

    @Test
    fun sessionEventsBecomeAnalyticsEvents() {
        start()
        // String values are put as strings and everything else as Serializable, so AdEventType and
        // AdType enums travel in the bundle.
        fun send(event: String, vararg extras: Pair<String, Any>) = session.sendSessionEvent(event, Bundle().apply {
            extras.forEach { (k, v) -> if (v is String) putString(k, v) else putSerializable(k, v as java.io.Serializable) }
        })
        fun ad(type: AdEventType, vararg extras: Pair<String, Any>) =
            send(MS.EVENT_AD, MS.EVENT_AD_KEY to type, *extras)

        // STARTED with a linear type maps to two events, AdBegin(LINEAR) and AdImpression, while
        // each quartile and COMPLETED map to one.
        ad(AdEventType.STARTED, MS.EVENT_AD_TYPE_KEY to AdType.LINEAR)
        ad(AdEventType.FIRST_QUARTILE)
        ad(AdEventType.MIDPOINT)
        ad(AdEventType.THIRD_QUARTILE)
        ad(AdEventType.COMPLETED)
        // A LOG of type adPlayError with code 402 becomes AdTimeout, while adLoadError stays a
        // plain AdLog.
        ad(AdEventType.LOG, "type" to "adPlayError", "errorCode" to "402")
        ad(AdEventType.LOG, "type" to "adLoadError")
        send(MS.EVENT_MEDIA_LOADED)
        send(MS.NEW_EVENT_ERROR, MS.EVENT_ERROR_KEY to "boom")
        idle()
        assertEquals(
            listOf(
                "AdBegin(LINEAR)", "AdImpression", "AdFirstQuartile", "AdMidPoint", "AdThirdQuartile",
                "AdEnd", "AdTimeout", "AdLog", "MediaLoaded", "Error(boom)",
            ),
            events,
        )
        // After COMPLETED, the connection no longer reports an ad as playing.
        assertEquals(true, connection.isNotPlayingAds)
    }
}
