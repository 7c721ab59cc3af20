/*
 * Exercises AgnoExoMediaPlayer end to end under Robolectric: loading and playback control,
 * analytics, state callbacks, errors, touch gestures, resume from saved progress and live items
 * going offline. setUp starts the media service and builds an activity with an AgnoPlayerView. It
 * also records every event name, error and state change the player reports into lists the tests
 * read later, and tearDown releases the player and destroys the service. Tests step the main
 * looper by hand and write WAVs of chosen length as media. Saved positions live in progress_prefs,
 * keyed by item identifier.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.analytics.AnalyticsEventListener
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.model.PodcastResumeStrategy
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.player.AgnoErrorListener
import com.dratarel.agno.agnoplayer.player.AgnoPlayerStateListener
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.PlayerItemHolder
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import com.dratarel.agno.agnoplayer.idleUntil
import com.dratarel.agno.agnoplayer.startMediaService
import com.dratarel.agno.agnoplayer.writeWav
import com.dratarel.agno.contentservice.ContentServiceStandIn
import com.google.android.exoplayer2.ExoPlayer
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgnoExoMediaPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<AgnoPlayerMediaService>
    private lateinit var activity: AppCompatActivity
    private lateinit var view: AgnoPlayerView
    private lateinit var player: AgnoExoMediaPlayer
    /**
     * Full event names, including any argument in parentheses, in the order reported.
     */
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<Throwable>()
    private val states = mutableListOf<Int>()

    @Before
    fun setUp() {
        service = startMediaService()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        view = AgnoPlayerView(activity).also { activity.setContentView(it) }
        player = AgnoExoMediaPlayer(activity, activity, null, activity, MediaSourceResolver(), view, null, LogLevel.NONE) { Point(1080, 1920) }
        player.addAnalyticsListener(object : AnalyticsEventListener {
            override fun onEvent(event: Event, playerItemHolder: PlayerItemHolder) {
                events += event.name
            }
        })
        player.addErrorListener(object : AgnoErrorListener {
            override fun onError(error: Throwable) {
                errors += error
            }
        })
        player.addPlayerStateListener(object : AgnoPlayerStateListener {
            override fun onPlayerStateChange(state: Int) {
                states += state
            }
        })
        // Runs main-thread work queued while the player was built, so each test starts from a
        // settled player.
        idle()
    }

    @After
    fun tearDown() {
        player.release()
        service.destroy()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A timeout lists every event seen so far, which shows where playback stopped.
     */
    private fun until(condition: () -> Boolean) = idleUntil({ "condition not met; events $events" }, condition)

    private fun wav(name: String = "song.wav", seconds: Double = 30.0) =
        Uri.fromFile(writeWav(File(app.cacheDir, name), seconds)).toString()

    /**
     * FivePercentProgress(10) becomes FivePercentProgress, and the set drops repeats, so counting
     * uses events instead.
     */
    private fun kinds() = events.map { it.substringBefore('(') }.toSet()

    private fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()


    @Test
    fun loadsAnItemAndControlsPlayback() {
        assertEquals(0, player.playbackState)
        // The item starts at 2000 ms, and muteOnAutoplay makes it start muted.
        player.load(PlayerItem(identifier = "song", itemTitle = "Song", url = wav(), autoplay = true, muteOnAutoplay = true, startOffset = 2000))
        // Robolectric's audio sink takes the whole file at once, so playback ends straight away.
        until { "Ended" in kinds() }
        assertEquals("Song", text(R.id.agno_media_title))
        assertEquals(0, player.playbackState)
        assertEquals(true, player.isMuted())
        // The reported duration must be within 50 ms of the 30-second file.
        assertEquals(30000.0, player.getDuration().toDouble(), 50.0)
        assertTrue(kinds().containsAll(listOf("MediaLoaded", "Created", "Mute", "UniquePlay", "ContentPlay", "Play", "Pause")))
        // Created is counted in the raw list: it must fire once even though the item both played
        // and ended.
        assertEquals(1, events.count { it == "Created" })
        // The state listener saw 2 and 3 during playback, and its last report after the end is 0.
        assertTrue(states.containsAll(listOf(2, 3)) && states.last() == 0)

        player.pause()
        player.seekTo(3000)
        // The seek happens while paused; state 1 means it has settled.
        until { player.playbackState == 1 }
        assertTrue(kinds().containsAll(listOf("Seeking", "Seeked")))
        // Holding the playback thread keeps the item playing at 3000 ms while the progress timer runs.
        val exo = view.playerView.player as ExoPlayer
        exo.createMessage { _, _ -> Thread.sleep(1500) }.setLooper(exo.playbackLooper).send()
        player.play()
        assertTrue(player.isPlaying())
        assertEquals(3, player.playbackState)
        // The held playback thread keeps the position exactly at the seek target.
        assertEquals(3000L, player.getCurrentPosition())
        assertTrue(player.canEnterPictureInPicture())
        player.onPictureInPictureModeChanged(true)
        // The callback is stored in the view model's settings.
        assertTrue(player.exoPlayerViewModel.agnoMediaPlayerSettings.inPictureInPictureMode)
        player.setMuted(false)
        assertEquals(false, player.isMuted())
        player.setRate(1.5f)
        // The rate reaches ExoPlayer's playback parameters directly.
        assertEquals(1.5f, exo.playbackParameters.speed)
        // 3000 of 30000 ms is 10 %: the timer reports it and saves the position under the identifier.
        Thread.sleep(700)
        // The 700 ms of real time lets the progress timer fire, and the repeated idles run what it
        // posted to the main looper.
        repeat(3) { idle() }
        assertTrue("FivePercentProgress(10)" in events)
        // -1 as default makes a missing save fail instead of matching.
        assertEquals(3000L, activity.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE).getLong("song", -1))
        assertTrue("UnMute" in kinds())

        // Once the 1.5 s hold ends, the item plays out and the state returns to 0.
        until { player.playbackState == 0 }
        // Play after the end starts again at startOffset.
        player.play()
        assertEquals(2000L, player.getCurrentPosition())
        player.stop()
        assertEquals(0, player.playbackState)
        assertTrue(errors.isEmpty())
        player.reset()
        // reset clears the loaded item entirely, not just the playback.
        assertEquals(null, player.playerItem)
    }

    @Test
    fun missingFileReportsErrorAndShowError() {
        player.load(PlayerItem(url = Uri.fromFile(File(app.cacheDir, "missing.wav")).toString(), autoplay = true))
        // Loading a file that does not exist reaches the error listener, not an exception in load.
        until { errors.isNotEmpty() }
        assertTrue("Error" in kinds())
        // The view shows the generic playback error string from resources.
        assertEquals(activity.getString(R.string.agno_playback_error), text(R.id.agno_message))
        player.showError("Not in your region")
        // showError replaces the view's message with the given text.
        assertEquals("Not in your region", text(R.id.agno_message))
    }

    @Test
    fun viewTapsReachThePlayer() {
        val fullScreen = mutableListOf<Boolean>()
        player.setFullScreenRequestedCallback { fullScreen += it }
        // Starting at 12,000 ms leaves room for a 10-second seek in both directions.
        player.load(PlayerItem(url = wav(), autoplay = false, keyboardControls = true, startOffset = 12000))
        until { player.playbackState == 1 }
        val width = view.playerView.width.toFloat()
        fun tap(x: Float, twice: Boolean = false) {
            val t = android.os.SystemClock.uptimeMillis()
            // twice sends two down/up pairs 100 ms apart as one double tap; otherwise a single
            // down/up is sent. The 400 ms idle afterwards lets the gesture's timeouts run out.
            for (d in if (twice) listOf(0L, 100L) else listOf(0L)) {
                view.playerView.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, x, 10f, 0))
                view.playerView.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 10, MotionEvent.ACTION_UP, x, 10f, 0))
            }
            idle(400)
        }
        tap(width * 3 / 4, twice = true)
        // A double tap on the right quarter moves forward 10 s, from 12,000 to 22,000 ms.
        assertEquals(22000L, player.getCurrentPosition())
        // The same gesture asked for full screen once, with true.
        assertEquals(listOf(true), fullScreen)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.agno_quick_seek)!!.visibility)
        tap(width / 4, twice = true)
        // A double tap on the left quarter moves back 10 s, to 12,000 ms.
        assertEquals(12000L, player.getCurrentPosition())

        view.findViewById<View>(R.id.agno_volume_button)!!.performClick()
        // The volume button toggles mute: the first click mutes and the second unmutes.
        assertEquals(true, player.isMuted())
        view.findViewById<View>(R.id.agno_volume_button)!!.performClick()
        assertEquals(false, player.isMuted())

        val settings = player.exoPlayerViewModel.agnoMediaPlayerSettings
        tap(width / 4)
        // A single tap toggles playWhenReady: the first one starts play and the second stops it.
        assertTrue(settings.playWhenReady && "Play" in kinds())
        tap(width / 4)
        assertFalse(settings.playWhenReady)
    }

    @Test
    fun resumeStrategyStartsAtSavedProgress() {
        // commit writes synchronously, so the value is in place before load reads it.
        activity.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE).edit().putLong("ep", 5000).commit()
        player.load(PlayerItem(identifier = "ep", url = wav(), assetType = AssetType.AUDIO, podcastResumeStrategy = PodcastResumeStrategy.RESUME, autoplay = false))
        until { player.playbackState == 1 }
        // RESUME on an AUDIO item starts at the saved 5000 ms instead of 0, and with autoplay
        // false it stays paused.
        assertEquals(5000L, player.getCurrentPosition())
        assertFalse(player.isPlaying())
    }

    @Test
    fun liveItemGoesOfflineAndIsFetchedAgain() {
        val standIn = ContentServiceStandIn().start()
        System.setProperty("agnoplayer.baseUrl", standIn.baseUrl)
        try {
            // isLive false on a LIVE asset shows the offline message in place of playing.
            player.load(PlayerItem(assetType = AssetType.LIVE, isLive = false, liveOfflineMessage = "Back at eight", url = wav()))
            idle()
            assertEquals("Back at eight", text(R.id.agno_message))

            val live = PlayerItem(mediaId = "news", brandName = "b", assetType = AssetType.LIVE, isLive = true, url = wav("live.wav"), autoplay = true)
            player.load(live)
            until { "ContentPlay" in kinds() }
            // The live timer asks the content service again; its refusal is posted as an Error.
            idle(10_500)
            until { player.exoPlayerViewModel.liveMediaAssetLiveData.value is DataResource.Error }
            // single also proves the timer asked exactly once within that time.
            assertTrue(standIn.itemRequests.single().contains("id=news"))

            player.exoPlayerViewModel.liveMediaAssetLiveData.value =
                DataResource.Success(live.copy(isLive = false, liveOfflineMessage = "Off air"))
            assertEquals("Off air", text(R.id.agno_message))
            // The offline answer stops playback as well as showing the message.
            assertEquals(0, player.playbackState)
        } finally {
            System.clearProperty("agnoplayer.baseUrl")
            standIn.close()
        }
    }
}
