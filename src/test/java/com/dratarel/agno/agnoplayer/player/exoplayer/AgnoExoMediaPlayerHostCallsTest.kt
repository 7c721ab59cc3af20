/*
 * Checks that AgnoExoMediaPlayer's host-facing calls reach their targets: content-service fetches,
 * surface attach and clear, environment change, reload, scroll-driven autoplay and the expanded
 * player's share button. setUp starts the media service and places the AgnoPlayerView 2000 px down
 * a ScrollView. It records analytics event names and waits for the service connection. tearDown
 * clears the base URL property, releases the player and destroys the service. Tests play 30-second
 * WAVs from the cache dir and use holdPlayback to keep a started item playing long enough to
 * assert on it.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.graphics.Point
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.content.LicenseError
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastFeature
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.idleUntil
import com.dratarel.agno.agnoplayer.startMediaService
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.writeWav
import com.dratarel.agno.contentservice.ContentServiceStandIn
import com.google.android.exoplayer2.ExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgnoExoMediaPlayerHostCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<AgnoPlayerMediaService>
    private lateinit var view: AgnoPlayerView
    private lateinit var player: AgnoExoMediaPlayer
    /**
     * Names are cut at the first '(', so an event named FivePercentProgress(10) is stored as
     * FivePercentProgress.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        service = startMediaService()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        // The player is 2000 px down a page, off screen.
        view = AgnoPlayerView(activity)
        activity.setContentView(ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                setPadding(0, 2000, 0, 2000)
                // -1 is MATCH_PARENT for the width; the height is fixed at 200 px, so the view
                // sits between 2000 px of padding above and below.
                addView(view, -1, 200)
            })
        })
        player = AgnoExoMediaPlayer(activity, activity, null, activity, MediaSourceResolver(), view, null, LogLevel.NONE) { Point(1080, 1920) }
        player.addAnalyticsListener(object : AnalyticsEventListener {
            override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
                events += event.name.substringBefore('(')
            }
        })
        // Calls the player hands to the service would find no connection if a test began before
        // the bind completed.
        until { AgnoServiceConnection.getInstance(activity).isConnected.value == true }
    }

    @After
    fun tearDown() {
        // The base URL is a JVM-wide property, so a value set by one test would otherwise reach
        // the next.
        System.clearProperty("agnoplayer.baseUrl")
        player.release()
        service.destroy()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(condition: () -> Boolean) = idleUntil(condition = condition)

    /**
     * Every caller starts from a loaded item because this idles until playbackState reads 1.
     */
    private fun load(item: PlayerItem) = player.load(item).also { until { player.playbackState == 1 } }

    /**
     * A given name always maps to the same cache file, which is rewritten on each call.
     */
    private fun wav(name: String) = Uri.fromFile(writeWav(File(app.cacheDir, name), 30.0)).toString()

    // Robolectric plays a file out at once; holding the playback thread keeps it playing.
    private fun holdPlayback() = (view.playerView.player as ExoPlayer).run {
        // The message runs on ExoPlayer's own playback looper and sleeps there for 1.5 s. While
        // that thread is blocked it cannot consume the file, and the main-thread asserts run
        // during that window.
        createMessage { _, _ -> Thread.sleep(1500) }.setLooper(playbackLooper).send()
    }

    @Test
    fun fetchSurfaceEnvironmentAndReloadReachTheirTargets() {
        val standIn = ContentServiceStandIn().start()
        System.setProperty("agnoplayer.baseUrl", standIn.baseUrl)
        runBlocking {
            // Both fetches end in LicenseError against ContentServiceStandIn. The test only needs
            // the requests it recorded, so the failures are caught rather than thrown.
            assertTrue(runCatching { player.getPlayerItem("b", AssetSourceType.VIDEO, "k1", "v1", null, false, null) }.exceptionOrNull() is LicenseError)
            assertTrue(runCatching { player.getPlayerItemFromUrl("b", AssetSourceType.AUDIO, "k1", "https://s/a", null, false, null) }.exceptionOrNull() is LicenseError)
        }
        standIn.close()
        // itemRequests destructures in call order: first the fetch by id, then the fetch by URL.
        val (byId, byUrl) = standIn.itemRequests
        assertTrue("id=v1" in byId && "url=https" in byUrl && "key=k1" in byUrl)

        load(PlayerItem(url = wav("a.wav"), autoplay = false))
        // ExoPlayer listens on its output surface's holder.
        fun listened(v: View?) = shadowOf(v as SurfaceView).fakeSurfaceHolder.callbacks.isNotEmpty()
        val host = SurfaceView(app)
        // A host SurfaceView takes ExoPlayer's holder callbacks away from the view's own video
        // surface.
        player.setSurfaceView(host)
        assertTrue(listened(host) && !listened(view.playerView.videoSurfaceView))
        player.clearVideoSurface()
        // After clearVideoSurface nothing listens on the host surface any more.
        assertFalse(listened(host))

        // A new environment stops playback and goes to the service connection.
        holdPlayback()
        player.play()
        assertTrue(player.isPlaying())
        player.setEnvironment(Environment.PROD)
        // setEnvironment stops the playing item: state falls to 0 at once.
        assertEquals(0, player.playbackState)
        // The environment is stored on the app-wide connection singleton, so the activity's and
        // the application's instance agree.
        assertEquals(Environment.PROD, AgnoServiceConnection.getInstance(app).environment)

        // reload starts the new item (null autoplay) without counting a unique play.
        events.clear()
        player.reload(PlayerItem(itemTitle = "Second", url = wav("b.wav")))
        // ContentPlay is the sign that the reloaded item actually started playing.
        until { "ContentPlay" in events }
        // The title view shows the new item's title, so reload replaced the item and not just the
        // media.
        assertEquals("Second", view.findViewById<TextView>(R.id.agno_media_title)!!.text.toString())
        assertTrue("MediaLoaded" in events && "UniquePlay" !in events)
    }

    @Test
    fun autoplayOnlyInViewStartsWhenScrolledIntoView() {
        load(PlayerItem(url = wav("c.wav"), autoplay = true, autoPlayOnlyInView = true))
        // The view starts 2000 px below the top, so autoplay is held back and playWhenReady stays
        // false after loading.
        assertFalse(view.playerView.player!!.playWhenReady)
        holdPlayback()
        // Robolectric never draws, and a draw reports scrolls: report them as it would.
        val report = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
        // The view's parent is the LinearLayout, and that layout's parent is the ScrollView.
        val scroll = view.parent.parent as ScrollView
        fun scrollTo(y: Int) = scroll.scrollTo(0, y).also { report.invoke(scroll.viewTreeObserver) }
        // Scrolling to 2000 brings the 200 px view into the viewport and starts playback.
        scrollTo(2000)
        assertTrue(player.isPlaying())
        // Back at 0 the view is off screen again and playback pauses; the next scroll shows that
        // the check runs on every scroll, not just the first.
        scrollTo(0)
        assertFalse(player.isPlaying())
        scrollTo(2000)
        assertTrue(player.isPlaying())
    }

    @Test
    fun expandedPlayerShareButtonCallsShareCallback() {
        val shared = mutableListOf<PlayerItem>()
        player.setShareCallback { shared += it }
        val item = PlayerItem(mediaId = "ep", url = wav("ep.wav"), audioOnly = true, podcastFeature = PodcastFeature.ADVANCED, showShareButton = true)
        // Only an ADVANCED, audio-only item with showShareButton set gets a share button in the
        // expanded player.
        player.load(item)
        player.openExpandedPlayerView()
        // The expanded player is a dialog, shown only once the main looper runs.
        idle()
        val share = ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_button)!!
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        // The callback receives the very item that was loaded, exactly once.
        assertEquals(listOf(item), shared)
    }
}
