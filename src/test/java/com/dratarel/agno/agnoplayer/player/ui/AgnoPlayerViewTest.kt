/*
 * Robolectric tests of AgnoPlayerView. The first checks that the title, loader, error message,
 * offline message and big play button replace one another as the state calls arrive. The second
 * checks that taps on the player view reach ViewAction, single or double, with double taps split
 * by which half of the width they hit. The third checks the generated cast control binding and the
 * cast overlay the view drives through it.
 */
package com.dratarel.agno.agnoplayer.player.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.databinding.ExoPlayerCastControlViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgnoPlayerViewTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
    private val view = AgnoPlayerView(activity).also { activity.setContentView(it) }

    /**
     * True only for VISIBLE, so both GONE and INVISIBLE count as not shown.
     */
    private fun shown(id: Int) = view.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun showsTitleLoaderErrorAndOfflineMessage() {
        view.setMediaTitle("Evening news")
        assertTrue(shown(R.id.agno_media_title))
        assertEquals("Evening news", text(R.id.agno_media_title))
        view.mediaLoading()
        assertTrue(shown(R.id.agno_loader))
        // An error hides the loader. Without an argument the message falls back to the default
        // playback error string, and a given text replaces it.
        view.onPlaybackError()
        assertFalse(shown(R.id.agno_loader))
        assertTrue(shown(R.id.agno_message))
        assertEquals(activity.getString(R.string.agno_playback_error), text(R.id.agno_message))
        view.onPlaybackError("Not available in your region")
        assertEquals("Not available in your region", text(R.id.agno_message))
        view.showLiveOfflineMessage(PlayerItem(liveOfflineMessage = "Back at eight"), activity)
        assertEquals("Back at eight", text(R.id.agno_message))
        // An item without an offline message falls back to the default offline string.
        view.showLiveOfflineMessage(PlayerItem(), activity)
        assertEquals(activity.getString(R.string.agno_live_offline), text(R.id.agno_message))
        // Loading with the preroll screen hides the message, shows the big play button and takes
        // the title from `itemTitle`.
        view.onMediaLoaded(PlayerItem(itemTitle = "Match"), activity, showPrerollScreen = true)
        assertFalse(shown(R.id.agno_message))
        assertTrue(shown(R.id.agno_big_play_button))
        assertEquals("Match", text(R.id.agno_media_title))
    }

    @Test
    fun tapsReachViewActionByHalf() {
        val calls = mutableListOf<String>()
        // A recording proxy: each invoked method name is appended and null is returned.
        view.setControlHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ViewAction::class.java)) { _, m, _ ->
            calls += m.name
            null
        } as ViewAction)
        val looper = shadowOf(Looper.getMainLooper())
        // Running the looper lets layout happen, which gives the player view the width that the
        // half-screen split relies on.
        looper.idle()
        val width = view.playerView.width.toFloat()
        assertTrue(width > 0)
        // One tap is a down and an up 10 ms apart at y = 10. The caller's time base spaces the
        // taps.
        fun tap(x: Float, t: Long) {
            view.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
            view.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 10f, 0))
        }
        val t = android.os.SystemClock.uptimeMillis()
        // A single tap at a quarter of the width yields only `onSingleTap` once a second of looper
        // time has let the single-tap confirmation fire.
        tap(width / 4, t)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("onSingleTap"), calls)

        calls.clear()
        val t2 = android.os.SystemClock.uptimeMillis()
        // Two taps 100 ms apart on the right half make a double tap. It produces `onDoubleTap`
        // followed by `onDoubleTapRight`, with no single tap, and the left half likewise ends in
        // `onDoubleTapLeft`.
        tap(width * 3 / 4, t2)
        tap(width * 3 / 4, t2 + 100)
        looper.idleFor(Duration.ofSeconds(1))
        val t3 = android.os.SystemClock.uptimeMillis()
        tap(width / 4, t3)
        tap(width / 4, t3 + 100)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("onDoubleTap", "onDoubleTapRight", "onDoubleTap", "onDoubleTapLeft"), calls)
    }

    @Test
    fun castControlBindingBindsLayoutAndNamesFirstMissingId() {
        val binding = ExoPlayerCastControlViewBinding.inflate(activity.layoutInflater)
        // The binding's root is the `player_control_parent` view itself, not a wrapper around it.
        assertSame(binding.root, binding.playerControlParent)
        assertEquals(R.id.player_control_parent, binding.root.id)
        assertEquals(R.id.exo_play, binding.exoPlay.id)
        assertEquals(R.id.exo_progress, binding.exoProgress.id)
        (binding.castExoDurationWrapper.parent as ViewGroup).removeView(binding.castExoDurationWrapper)
        val e = assertThrows(NullPointerException::class.java) { ExoPlayerCastControlViewBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.dratarel.agno.agnoplayer:id/cast_exo_duration_wrapper", e.message)

        // AgnoPlayerView drives its own cast controls through the binding.
        view.onChromeCastConnectedToDevice("Living room")
        // The overlay text is the casting string formatted with the device name.
        assertEquals(activity.getString(R.string.agno_casting_to, "Living room"), text(R.id.castOverlayText))
        // A volume of 0 shows the muted icon and hides the unmuted one.
        view.volumeChanged(0f)
        assertTrue(shown(R.id.cast_volume_off))
        assertFalse(shown(R.id.cast_volume_on))
    }
}
