/*
 * Robolectric tests of the mini player view and the expanded player dialog. Both are wired to an
 * AgnoServiceConnection whose service is never bound. Button clicks are checked through the
 * LiveData values the connection holds, and control callbacks through a proxy of ViewAction that
 * records method names. The mini player tests cover colours, titles, play and pause requests,
 * closing, and ignoring cast state. The expanded test covers text, time display and removal of
 * observers on dismiss.
 */
package com.dratarel.agno.agnoplayer.player.ui

import android.content.ComponentName
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.MediaData
import com.dratarel.agno.agnoplayer.data.model.Metadata
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayerViewModel
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.CheckableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AgnoPlayerMiniAndExpandedViewTest {
    /**
     * The AppCompat theme is set before `setup` because AppCompat views fail to inflate under
     * other themes.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
    // The views only post requests to the connection; the service itself is not bound here.
    private val connection = ComponentName(activity, AgnoPlayerMediaService::class.java).let {
        // Marking the component unbindable makes the connection's bind attempt fail in
        // Robolectric, so only the connection's own LiveData state is exercised.
        shadowOf(activity.application).declareComponentUnbindable(it)
        AgnoServiceConnection(activity, it)
    }
    private val calls = mutableListOf<String>()
    /**
     * Each call on the proxy appends the method name and returns null, so `calls` holds the order
     * in which the views invoke ViewAction.
     */
    private val viewAction = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ViewAction::class.java)) { _, m, _ ->
        calls += m.name
        null
    } as ViewAction

    @Test
    fun miniPlayerShowsItemPlaysItsMediaIdAndCloses() {
        val mini = AgnoPlayerMiniPlayerView(activity, null).also { activity.setContentView(it) }
        mini.serviceConnection = connection
        mini.setControlHandler(viewAction)
        // Colours are hex strings: `playerSkinColor` tints the progress bar,
        // `playButtonBackgroundColor` becomes a MULTIPLY filter on the play button, and
        // `podcastPlayerBackgroundColor` paints the holder.
        mini.setPlayerItem(
            PlayerItem(
                mediaId = "ep-7", podcastMiniPlayerTitle = "Daily", podcastMiniPlayerSubTitle = "Episode 7",
                playerSkinColor = "#00AA00", playButtonBackgroundColor = "#FF8800", podcastPlayerBackgroundColor = "#102030",
                startOffset = 5000L,
            )
        )
        mini.showOrHide(true)
        val holder = mini.findViewById<View>(R.id.holder)!!
        assertEquals(View.VISIBLE, holder.visibility)
        assertEquals("Daily", mini.findViewById<TextView>(R.id.media_title)!!.text.toString())
        assertEquals("Episode 7", mini.findViewById<TextView>(R.id.media_subtitle)!!.text.toString())
        assertEquals(Color.parseColor("#102030"), (holder.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#00AA00"), mini.findViewById<ProgressBar>(R.id.progress_bar)!!.progressTintList!!.defaultColor)
        val play = mini.findViewById<CheckableImageView>(R.id.play_pause_button)!!
        assertEquals(PorterDuffColorFilter(Color.parseColor("#FF8800"), PorterDuff.Mode.MULTIPLY), play.colorFilter)

        // The first click asks to play the item's media id paired with `startOffset`, and the
        // second, with the button now checked, asks to pause it. Idling delivers the posted values
        // before they are read.
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ep-7" to 5000L, connection.playAudioMediaId.value)
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ep-7", connection.pauseAudioMediaId.value)

        // Closing takes effect synchronously: the holder is hidden and only `closeMiniPlayer` is
        // called.
        mini.findViewById<View>(R.id.close_button)!!.performClick()
        assertEquals(View.GONE, holder.visibility)
        assertEquals(listOf("closeMiniPlayer"), calls)
    }

    @Test
    fun miniPlayerIgnoresCastStateOfAnotherItem() {
        val mini = AgnoPlayerMiniPlayerView(activity, null).also { activity.setContentView(it) }
        // A lifecycle owner is attached so the LiveData observers registered by `setConnection`
        // become active.
        ViewTreeLifecycleOwner.set(mini, activity)
        mini.setConnection(connection)
        mini.setPlayerItem(PlayerItem(mediaId = "ep-7"))
        // Nothing of this view's item is playing, while the cast device plays.
        connection.castPlaybackState.postValue(PlaybackStateCompat.STATE_PLAYING)
        shadowOf(Looper.getMainLooper()).idle()
        // The button stays unchecked and no play request appears, because the cast state belongs
        // to no media id of this view.
        assertFalse(mini.findViewById<CheckableImageView>(R.id.play_pause_button)!!.isChecked)
        assertEquals(null, connection.playAudioMediaId.value)
    }

    @Test
    fun expandedPlayerShowsTitlesDescriptionAndRemainingTime() {
        // Duration 125 is in seconds while `startOffset` is in milliseconds. Sixty-five seconds
        // passed shows as "1:05", and 125 − 65 = 60 s remaining shows as "-1:00".
        val item = PlayerItem(
            mediaId = "ep-7", podcastExpandedPlayerTitle = "Daily", podcastExpandedPlayerSubTitle = "Episode 7",
            description = "All about today", mediaData = MediaData(Metadata(duration = 125L)), startOffset = 65_000L,
        )
        val dialog = AgnoPlayerExpandedView(activity, viewAction, connection, item, activity, null, AgnoExoMediaPlayerViewModel())
        // Idling after `show` lets posted UI updates fill in the texts before they are read.
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
        assertEquals("Daily", text(R.id.media_title))
        assertEquals("Episode 7", text(R.id.media_subtitle))
        assertEquals("All about today", text(R.id.description_text))
        assertEquals("1:05", text(R.id.time_passed))
        assertEquals("-1:00", text(R.id.time_remaining))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.share_button)!!.visibility)

        // Minimize calls `closeExpandedOverlay` and dismisses the dialog in the same click.
        dialog.findViewById<View>(R.id.minimize)!!.performClick()
        assertEquals(listOf("closeExpandedOverlay"), calls)
        assertFalse(dialog.isShowing)
        // A dismissed dialog leaves no observer on the shared connection.
        assertFalse(connection.playbackState.hasObservers() || connection.nowPlaying.hasObservers())
    }
}
