/*
 * Checks, under Robolectric, that an item with a cimId makes the player's view model create a CIM
 * player that records the program and its playback events, and that an item without one creates
 * none. Each test builds a real AgnoExoMediaPlayer on an activity's AgnoPlayerView and loads a
 * three-second WAV. It then drives pause, seek and mute, and between steps idle gives both
 * ExoPlayer's real-time thread and the paused main looper time to run. The recorded calls list is
 * then searched by method name.
 */
package com.dratarel.agno.agnoplayer.data.model.cim

import android.graphics.Point
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.LogLevel
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayer
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import com.dratarel.agno.agnoplayer.startMediaService
import com.dratarel.agno.agnoplayer.writeWav
import com.gemius.sdk.stream.EventProgramData
import com.gemius.sdk.stream.Player.EventType
import com.gemius.sdk.stream.ProgramData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CimTrackerTest {
    // The player's service connection needs the media service to answer its bind.
    private val activity = startMediaService().let { Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get() }
    private val view = AgnoPlayerView(activity).also { activity.setContentView(it) }
    private val player = AgnoExoMediaPlayer(activity, activity, null, activity, MediaSourceResolver(), view, null, LogLevel.NONE) { Point(0, 0) }

    // ExoPlayer's playback thread runs in real time, so each step also lets it run.
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        // For ms = 1500 this loop runs 30 times, each with 5 ms of real sleep and 50 ms of looper
        // time. The playback thread gets about 150 ms while the main looper sees 1500 ms, and any
        // remainder under 50 is dropped by the integer division.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * The WAV is three seconds long, which is where the program duration of 3 and the seek offset
     * of 2 below come from.
     */
    private fun item(cimId: String?) = PlayerItem(
        identifier = "id-1", mediaId = "m-1", itemTitle = "Morning news", cimId = cimId, autoplay = true,
        url = Uri.fromFile(writeWav(File.createTempFile("cim", ".wav"), 3.0)).toString(),
    )

    @Test
    fun itemWithCimIdTellsGemiusAboutProgramAndItsEvents() {
        // Lets the service bind settle before the item is loaded.
        idle(100)
        player.load(item("cim-42"))
        idle(1500)
        // cimPlayer exists only when the item carries a cimId, so the !! fails the test if none
        // was made.
        val cim = player.exoPlayerViewModel.cimPlayer!!
        assertEquals("cim-42", cim.gemiusId)
        player.pause()
        idle(200)
        player.seekTo(2000)
        idle(200)
        player.setMuted(true)
        idle(200)

        val program = cim.calls.first { it.method == "newProgram" }
        assertEquals("m-1", program.id)
        val data = program.data as ProgramData
        assertEquals("Morning news", data.name)
        // Duration is checked in whole seconds: the three-second file gives 3.
        assertEquals(3, data.duration)
        assertEquals(ProgramData.ProgramType.AUDIO, data.programType)
        val events = cim.calls.filter { it.method == "programEvent" }
        val types = events.map { it.eventType }
        for (type in listOf(EventType.PLAY, EventType.PAUSE, EventType.SEEK, EventType.CHANGE_VOL)) assertTrue("$type in $types", type in types)
        // indexOf finds the first of each type, so the first PLAY must come before the first
        // PAUSE.
        assertTrue(types.indexOf(EventType.PLAY) < types.indexOf(EventType.PAUSE))
        // seekTo(2000) is in milliseconds but the SEEK event's offset is in seconds, so it reads
        // 2.
        assertEquals(2, events.first { it.eventType == EventType.SEEK }.offset)
        // Muting is reported as volume 0 on the last CHANGE_VOL event.
        assertEquals(0, (events.last { it.eventType == EventType.CHANGE_VOL }.data as EventProgramData).volume)
    }

    @Test
    fun itemWithoutCimIdSendsNothing() {
        idle(100)
        player.load(item(null))
        idle(1000)
        player.pause()
        idle(200)
        // With a null cimId, no CIM player exists even after loading, playing and pausing.
        assertNull(player.exoPlayerViewModel.cimPlayer)
    }
}
