/*
 * Wraps a StyledPlayerView with its own overlay (title, button row, loader, big play button,
 * message, quick-seek label and chapter count) and a cast control bar, and turns the player's
 * notices into visibility changes on them. Taps and most button presses become ViewAction calls.
 * Subtitles and resolution are applied here through the DefaultTrackSelector from setTrackSelector
 * and the Tracks from onTracksChanged. mediaChanged picks the overlay from the media type and
 * picture-in-picture, and currentMediaTypeChanged adds the cast bar and route buttons on top of
 * it.
 */
package com.dratarel.agno.agnoplayer.player.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.mediarouter.app.MediaRouteButton
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.Chapter
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.databinding.ExoPlayerCastControlViewBinding
import com.dratarel.agno.agnoplayer.extensions.customPlayButtonDrawable
import com.dratarel.agno.agnoplayer.player.exoplayer.CurrentMediaType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * The view the player draws into. The host puts it in its layout and hands it to the player. It
 * holds the video ([playerView]), the cast controls (id castControlView, shown while casting) and
 * the overlay views the player's calls show or hide. Taps on the video go to the [ViewAction] set
 * by [setControlHandler].
 */
class AgnoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Public so other parts, such as the stats tracker, can reach the underlying StyledPlayerView.
     */
    val playerView: StyledPlayerView
    /**
     * Returned by getContentView and toggled by showOrHideContent.
     */
    private val content: View
    /**
     * Shown only for cast content. Its first child is the root that the cast binding wraps.
     */
    private val castControlView: PlayerControlView
    private val castControls: ExoPlayerCastControlViewBinding
    private val titleView: TextView
    private val buttons: View
    private val subtitlesButton: TextView
    private val resolutionButton: TextView
    private val chaptersView: TextView
    private val mediaRouteButton: MediaRouteButton
    private val volumeButton: TextView
    private val fullscreenButton: TextView
    private val loader: View
    private val bigPlayButton: ImageView
    private val messageView: TextView
    private val quickSeekView: TextView
    /**
     * Bound to the main looper, so the quick-seek hide always runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks can cancel the hide that is still pending.
     */
    private val hideQuickSeek = Runnable { quickSeekView.visibility = GONE }
    /**
     * Until a handler is set, taps and the volume and fullscreen buttons do nothing beyond their
     * own view changes.
     */
    private var controlHandler: ViewAction? = null
    /**
     * Without a selector, the subtitle and resolution buttons only flip their own state.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var onBigPlayButtonClicked: (() -> Unit)? = null
    /**
     * Starts empty, so turning subtitles on before any onTracksChanged only re-enables text
     * tracks, without choosing one.
     */
    private var tracks: Tracks = Tracks.EMPTY

    init {
        // Attaches the layout to this view, which must happen before any find.
        inflate(context, R.layout.layout_agno_player_view, this)
        content = find(R.id.agno_content)
        playerView = find(R.id.agno_styled_player_view)
        castControlView = find(R.id.castControlView)
        // The cast layout must be the control view's first child for this binding to work.
        castControls = ExoPlayerCastControlViewBinding.bind(castControlView.getChildAt(0))
        titleView = find(R.id.agno_media_title)
        buttons = find(R.id.agno_buttons)
        subtitlesButton = find(R.id.agno_subtitles_button)
        resolutionButton = find(R.id.agno_resolution_button)
        chaptersView = find(R.id.agno_chapters)
        mediaRouteButton = find(R.id.agno_media_route_button)
        volumeButton = find(R.id.agno_volume_button)
        fullscreenButton = find(R.id.agno_fullscreen_button)
        loader = find(R.id.agno_loader)
        bigPlayButton = find(R.id.agno_big_play_button)
        messageView = find(R.id.agno_message)
        quickSeekView = find(R.id.agno_quick_seek)

        val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Fires only once the double-tap timeout passes, so a double tap never also counts as
            // a single tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                controlHandler?.onSingleTap()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                controlHandler?.onDoubleTap()
                // onDoubleTap runs first, then one side is chosen by the tap's x. With a width of
                // 1080, x at 540 goes right and x at 539.5 goes left.
                if (e.x >= playerView.width / 2f) controlHandler?.onDoubleTapRight() else controlHandler?.onDoubleTapLeft()
                return true
            }
        })
        // Taps on the video are the player's (play/pause, quick seek); the controller's own buttons
        // still get theirs, as children see touches first.
        playerView.setOnTouchListener { _, event -> gestures.onTouchEvent(event); true }
        // The button hides itself before the listener runs, so it stays hidden even when no
        // listener is set.
        bigPlayButton.setOnClickListener {
            bigPlayButton.visibility = GONE
            onBigPlayButtonClicked?.invoke()
        }
        volumeButton.setOnClickListener { controlHandler?.onVolumeButtonClicked() }
        // The cast bar's volume button goes to the same handler as the main one.
        castControls.castVolumeButton.setOnClickListener { controlHandler?.onVolumeButtonClicked() }
        fullscreenButton.setOnClickListener { controlHandler?.onFullScreenButtonClicked() }
        // The button's activated state is the current choice, and each tap asks for the opposite.
        subtitlesButton.setOnClickListener { setSubtitlesOn(!subtitlesButton.isActivated) }
        resolutionButton.setOnClickListener {
            // The activated state is the choice: on forces the highest supported bitrate, and off
            // lets the selector adapt again.
            resolutionButton.isActivated = !resolutionButton.isActivated
            trackSelector?.let {
                it.parameters = it.buildUponParameters().setForceHighestSupportedBitrate(resolutionButton.isActivated).build()
            }
        }
        // Cast may be unavailable (no Google Play services); the buttons then stay hidden.
        runCatching {
            // If the first setup throws, runCatching also skips the second.
            CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton)
            CastButtonFactory.setUpMediaRouteButton(context, castControls.castMediaRouteButton)
        }
    }

    /**
     * The non-null assertion makes a layout missing any of these ids fail while the view is being
     * built.
     */
    private fun <T : View> find(id: Int): T = findViewById<T>(id)!!

    /** The view whose visible share decides whether the player counts as on screen. */
    fun getContentView(): View = content

    fun setControlHandler(controlHandler: ViewAction) {
        this.controlHandler = controlHandler
    }

    fun setTrackSelector(trackSelector: DefaultTrackSelector) {
        this.trackSelector = trackSelector
    }

    fun setOnBigPlayButtonClicked(listener: () -> Unit) {
        onBigPlayButtonClicked = listener
    }

    /**
     * Null detaches the StyledPlayerView from any player.
     */
    fun setPlayer(player: Player?) {
        playerView.player = player
    }

    /**
     * A null title becomes empty and so hides the title, and items without a custom play drawable
     * get the default one.
     */
    fun applyConfigForPlayerItem(playerItem: PlayerItem) {
        setMediaTitle(playerItem.itemTitle ?: "")
        bigPlayButton.setImageDrawable(
            playerItem.customPlayButtonDrawable(context) ?: ContextCompat.getDrawable(context, R.drawable.agno_big_play)
        )
        updateTimelineForLive(playerItem)
    }

    /** Shows the number of chapters and marks their starts on the time bar. */
    fun applyChaptersForPlayerItem(chapters: List<Chapter>, playerItem: PlayerItem) {
        // The text counts every chapter, while only chapters with a start time get a marker. For
        // example, three chapters with one missing start show 3 and two markers.
        chaptersView.text = context.getString(R.string.agno_chapters, chapters.size)
        chaptersView.visibility = if (chapters.isEmpty()) GONE else VISIBLE
        val starts = chapters.mapNotNull { it.startTime }
        // Starts are in seconds and markers in milliseconds, so 90 becomes 90000. The all-false
        // array draws every marker as not yet played, and each call replaces the earlier markers.
        playerView.setExtraAdGroupMarkers(LongArray(starts.size) { starts[it] * 1000L }, BooleanArray(starts.size))
    }

    /**
     * For example, ADS outside picture-in-picture keeps the controller but hides the title and
     * buttons, while any type in picture-in-picture removes the controller as well.
     */
    fun mediaChanged(playerItem: PlayerItem?, mediaType: CurrentMediaType?, isInPip: Boolean) {
        // Picture-in-picture and ads show the video alone.
        val showOverlay = !isInPip && mediaType != CurrentMediaType.ADS
        playerView.useController = !isInPip
        // The title also needs text, so an empty title stays hidden even when the overlay shows.
        titleView.visibility = if (showOverlay && titleView.text.isNotBlank()) VISIBLE else GONE
        buttons.visibility = if (showOverlay) VISIBLE else GONE
        updateTimelineForLive(playerItem)
    }

    fun currentMediaTypeChanged(mediaType: CurrentMediaType, isInPip: Boolean, castAvailable: Boolean, playerItem: PlayerItem?) {
        // The cast bar is set and route buttons updated before mediaChanged, which then handles
        // the overlay.
        castControlView.visibility = if (mediaType == CurrentMediaType.CAST_CONTENT) VISIBLE else GONE
        updateChromeCastAvailability(castAvailable)
        mediaChanged(playerItem, mediaType, isInPip)
    }

    /**
     * A picture-in-picture change reruns the whole media-type update with the new flag.
     */
    fun onPictureInPictureModeChanged(isInPip: Boolean, mediaType: CurrentMediaType, castAvailable: Boolean, playerItem: PlayerItem?) =
        currentMediaTypeChanged(mediaType, isInPip, castAvailable, playerItem)

    fun onFullScreenChanged(isFullScreen: Boolean) {
        fullscreenButton.isActivated = isFullScreen
        fullscreenButton.setText(if (isFullScreen) R.string.agno_exit_fullscreen else R.string.agno_fullscreen)
    }

    fun setFullscreenAvailable(available: Boolean) {
        fullscreenButton.visibility = if (available) VISIBLE else GONE
    }

    fun onMediaLoaded(playerItem: PlayerItem, lifecycleOwner: LifecycleOwner, showPrerollScreen: Boolean) {
        hideLoaderAnimation()
        messageView.visibility = GONE
        setMediaTitle(playerItem.itemTitle ?: "")
        // showPrerollScreen shows the big play button, which waits for a tap before playback.
        bigPlayButton.visibility = if (showPrerollScreen) VISIBLE else GONE
    }

    fun mediaLoading() {
        // Clears any message and play button before the loader shows.
        removeOverlay()
        showLoaderAnimation()
    }

    /**
     * A null or blank offline message from the item falls back to the default text.
     */
    fun showLiveOfflineMessage(playerItem: PlayerItem, lifecycleOwner: LifecycleOwner) =
        showMessage(playerItem.liveOfflineMessage?.takeIf { it.isNotBlank() } ?: context.getString(R.string.agno_live_offline))

    fun onPlaybackError(message: String? = null) =
        showMessage(message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.agno_playback_error))

    /**
     * Hides the loader and big play button, so the message is the only thing over the video.
     */
    private fun showMessage(text: String) {
        hideLoaderAnimation()
        bigPlayButton.visibility = GONE
        messageView.text = text
        messageView.visibility = VISIBLE
    }

    /** Removes what covers the video: the big play button and any message. */
    fun removeOverlay() {
        bigPlayButton.visibility = GONE
        messageView.visibility = GONE
    }

    /** Shows "+10 s" / "-10 s" for a second. */
    fun onQuickSeek(forward: Boolean, seconds: Int) {
        quickSeekView.text = context.getString(if (forward) R.string.agno_quick_seek_forward else R.string.agno_quick_seek_back, seconds)
        quickSeekView.visibility = VISIBLE
        // The pending hide is cancelled before a new one is posted, so the label stays up one
        // second after the last seek. Seeks at 0 s and 0.6 s hide it at 1.6 s.
        mainHandler.removeCallbacks(hideQuickSeek)
        mainHandler.postDelayed(hideQuickSeek, 1000L)
    }

    fun volumeChanged(volume: Float) {
        // Only exactly zero counts as muted; 0.01 still shows as sound on.
        val muted = volume == 0f
        volumeButton.isActivated = muted
        volumeButton.setText(if (muted) R.string.agno_unmute else R.string.agno_mute)
        castControls.castVolumeOn.visibility = if (muted) GONE else VISIBLE
        castControls.castVolumeOff.visibility = if (muted) VISIBLE else GONE
    }

    /**
     * Keeps the tracks for setSubtitlesOn. Resolution shows when tracks in all video groups total
     * more than one, for example one group of three, unless audioOnly is true; null counts as not
     * audio-only.
     */
    fun onTracksChanged(tracks: Tracks, audioOnly: Boolean?) {
        this.tracks = tracks
        setSubtitleAvailable(tracks.containsType(C.TRACK_TYPE_TEXT))
        val videoTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.sumOf { it.length }
        setMultipleResolution(audioOnly != true && videoTracks > 1)
    }

    fun setSubtitleAvailable(available: Boolean) {
        subtitlesButton.visibility = if (available) VISIBLE else GONE
    }

    fun setMultipleResolution(multipleResolution: Boolean) {
        resolutionButton.visibility = if (multipleResolution) VISIBLE else GONE
    }

    /** Subtitles on selects the first text track; off disables text tracks. */
    private fun setSubtitlesOn(on: Boolean) {
        // Set before the selector check, so the button state flips even with no selector.
        subtitlesButton.isActivated = on
        val selector = trackSelector ?: return
        // Off disables text as a track type, and on re-enables it.
        val parameters = selector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
        val textGroup = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT }
        // On selects track 0 of the first text group. With no text group, turning on only
        // re-enables text.
        if (on && textGroup != null) parameters.setOverrideForType(TrackSelectionOverride(textGroup.mediaTrackGroup, 0))
        selector.parameters = parameters.build()
    }

    /** Live media show a live tag instead of position and duration on the cast controls. */
    fun updateTimelineForLive(playerItem: PlayerItem?) {
        // A null item counts as not live.
        val live = playerItem?.isLive == true
        castControls.castLiveIndicator.visibility = if (live) VISIBLE else GONE
        castControls.castExoPositionWrapper.visibility = if (live) GONE else VISIBLE
        castControls.castExoDurationWrapper.visibility = if (live) GONE else VISIBLE
    }

    fun showOrHideContent(showContent: Boolean) {
        content.visibility = if (showContent) VISIBLE else GONE
    }

    fun setMediaTitle(title: String) {
        titleView.text = title
        // A blank title also hides the view here, apart from mediaChanged's rule.
        titleView.visibility = if (title.isBlank()) GONE else VISIBLE
    }

    fun showLoaderAnimation() {
        loader.visibility = VISIBLE
    }

    fun hideLoaderAnimation() {
        loader.visibility = GONE
    }

    /**
     * Returns the overlays to hidden. The button row and route buttons keep their last visibility.
     */
    fun reset() {
        hideLoaderAnimation()
        removeOverlay()
        setMediaTitle("")
        quickSeekView.visibility = GONE
        chaptersView.visibility = GONE
        castControlView.visibility = GONE
    }

    /**
     * Forwarded so the StyledPlayerView can resume its surface with the host's lifecycle.
     */
    fun onResume() = playerView.onResume()

    fun onPause() = playerView.onPause()

    fun updateChromeCastAvailability(available: Boolean) {
        mediaRouteButton.visibility = if (available) VISIBLE else GONE
        castControls.castMediaRouteButton.visibility = if (available) VISIBLE else GONE
    }

    /**
     * A null device name falls back to the plain casting text.
     */
    fun onChromeCastConnectedToDevice(deviceName: String?) {
        castControls.castOverlayText.text =
            deviceName?.let { context.getString(R.string.agno_casting_to, it) } ?: context.getString(R.string.agno_casting)
    }
}
