/*
 * Shows one player item in a full-screen dialog with play/pause, seek, skip, share, description
 * and cast controls, all acting on playback through the service connection. onCreate binds the
 * views, colors them from the item, fills text and poster, and then observes the connection's
 * playback, cast, ad and now-playing LiveData through a private lifecycle that mirrors the host's.
 * A main-thread runnable moves the seek bar once a second while media has started or a cast player
 * exists. The seek bar counts whole seconds, while positions and durations arrive in milliseconds.
 * A cast state listener keeps the route button's visibility current and carries the playback
 * position over when a session connects or playback returns to local. onStop detaches the host
 * observer, destroys the private lifecycle, cancels the runnable and unregisters the listener.
 */
package com.dratarel.agno.agnoplayer.player.ui

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.extensions.metaDataDurationMs
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayer
import com.dratarel.agno.agnoplayer.player.exoplayer.AgnoExoMediaPlayerViewModel
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.CheckableImageView
import com.dratarel.agno.agnoplayer.util.imageutil.DefaultImageLoader
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import com.dratarel.agno.agnoplayer.util.toFormattedTime
import com.google.android.exoplayer2.C
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

/**
 * The dialog uses the DialogSlideAnim style. viewAction is used only by the minimize button. A
 * null shareCallback keeps the share button hidden whatever the item says.
 */
class AgnoPlayerExpandedView(activity: Activity, val viewAction: ViewAction, private val serviceConnection: AgnoServiceConnection, private val currentPlayerItem: PlayerItem?, private val lifecycleOwner: LifecycleOwner, private val shareCallback: ((PlayerItem) -> Unit)?, private val exoMediaPlayerViewModel: AgnoExoMediaPlayerViewModel) : Dialog(activity, R.style.DialogSlideAnim) {

    /**
     * Bound to the main looper, so the progress runnable always runs on the UI thread and can
     * touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val imageLoader: ImageLoader = DefaultImageLoader(context)

    /**
     * getSharedInstance throws when the cast framework can't start. In that case a toast is shown
     * and the field stays null, so every cast call below turns into a no-op through safe calls.
     */
    private var castContext: CastContext? = try {
        CastContext.getSharedInstance(context)
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Failed to initialize chrome cast, please update google play services",
            Toast.LENGTH_SHORT,
        ).show()
        null
    }
    /**
     * Held so onStop can unregister it, and so a repeated setup replaces it instead of adding a
     * second one.
     */
    private var castStateListener: CastStateListener? = null

    /**
     * Follows the host's lifecycle until the dialog stops, so the observers below end with the
     * dialog. A new dialog is built for each opening.
     */
    private val dialogLifecycleOwner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    /**
     * Forwards each host event into the private registry. Observers bound to dialogLifecycleOwner
     * are therefore active exactly while the host is started, until onStop cuts the link.
     */
    private val hostLifecycleObserver = LifecycleEventObserver { _, event -> dialogLifecycleOwner.registry.handleLifecycleEvent(event) }

    /**
     * Order matters here. Views are bound before style() and init(), which read them. init() sets
     * the initial text and seek state before the observers are attached, so LiveData's first
     * delivery overwrites a complete screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adding an observer makes LifecycleRegistry replay the events up to the host's current
        // state, so the private lifecycle catches up at once.
        lifecycleOwner.lifecycle.addObserver(hostLifecycleObserver)
        // requestWindowFeature has to run before setContentView; Android throws if a feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_agno_expanded_view)
        playPauseButton = findViewById(R.id.play_pause_button)
        holder = findViewById(R.id.holder)
        imageView = findViewById(R.id.image_view)
        mediaTitle = findViewById(R.id.media_title)
        mediaSubTitle = findViewById(R.id.media_subtitle)
        infoButton = findViewById(R.id.info_button)
        timePassed = findViewById(R.id.time_passed)
        timeRemaining = findViewById(R.id.time_remaining)
        infoText = findViewById(R.id.info_text)
        descriptionText = findViewById(R.id.description_text)
        adPlaying = findViewById(R.id.ad_playing)
        seekBar = findViewById(R.id.seek_bar)
        minimizeButton = findViewById(R.id.minimize)
        fastBackwardButton = findViewById(R.id.fast_backward_button)
        fastForwardButton = findViewById(R.id.fast_forward_button)
        shareButton = findViewById(R.id.share_button)
        castMediaRouteButton = findViewById(R.id.cast_media_route_button)
        style()
        init()
        // Acts only when the now-playing media id matches this item's, so state changes for other
        // media leave the controls alone. Buffering counts as playing, so the button stays checked
        // while loading. Stopped also cancels the progress tick.
        serviceConnection.playbackState.observe(
            dialogLifecycleOwner,
            Observer { playbackState ->
                if (serviceConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == currentPlayerItem?.mediaId) {
                    if (playbackState!!.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playPauseButton?.isChecked = true
                        // updateSeekBar also re-arms the one-second tick.
                        updateSeekBar(serviceConnection.currentPositionFromPlaybackState)
                    } else if (playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        playPauseButton?.isChecked = false
                    } else if (playbackState.state == PlaybackStateCompat.STATE_STOPPED) {
                        playPauseButton?.isChecked = false
                        mainHandler.removeCallbacks(updateProgressAction)
                    }
                }
            }
        )
        // The cast state is not checked against a media id. Its position comes from the cast
        // player, or 0 when there is no cast player.
        serviceConnection.castPlaybackState.observe(
            dialogLifecycleOwner,
            Observer { playerState ->
                if (playerState == PlaybackStateCompat.STATE_PLAYING) {
                    playPauseButton?.isChecked = true
                    updateSeekBar(
                        serviceConnection.castPlayer?.currentPosition
                            ?: 0
                    )
                } else if (playerState == PlaybackStateCompat.STATE_PAUSED) {
                    playPauseButton?.isChecked = false
                }
            }
        )
        // A first pair component above 0.0 is taken as an ad playing, which hides the titles and
        // seek controls. Null values are skipped.
        serviceConnection.playingAds.observe(
            dialogLifecycleOwner,
            Observer {
                if (it != null) {
                    updateControls(it.first > 0.0)
                    setText(it.first > 0.0)
                }
            }
        )
        // Null metadata is ignored.
        serviceConnection.nowPlaying.observe(
            dialogLifecycleOwner,
            Observer<MediaMetadataCompat?> { metaData ->
                if (metaData == null) {
                    return@Observer
                }
                // When the item's duration is ExoPlayer's unset-time marker, the seek bar is drawn
                // once and its tick is cancelled right away, so no periodic updates run for that
                // item.
                if (currentPlayerItem?.mediaData?.metadata?.duration == C.TIME_UNSET) {
                    updateSeekBar(serviceConnection.currentPositionFromPlaybackState)
                    mainHandler.removeCallbacks(updateProgressAction)
                }
                // Another media id is now playing and nothing is casting, so this dialog shows
                // paused and stops ticking.
                if (metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != currentPlayerItem?.mediaId && serviceConnection.castPlayer == null) {
                    playPauseButton?.isChecked = false
                    mainHandler.removeCallbacks(updateProgressAction)
                }
            }
        )
        // Checking plays this item from its startOffset, or 0 when that is null, on the cast
        // player or locally. Unchecking pauses it.
        playPauseButton?.onCheckedChangeListener = (
            object : CheckableImageView.OnCheckedChangeListener {
                override fun onCheckedChanged(imageView: CheckableImageView?, isChecked: Boolean) {
                    if (isChecked) {
                        serviceConnection.playMediaIdForCastOrLocal(currentPlayerItem?.mediaId, currentPlayerItem?.startOffset ?: 0)
                        updateSeekBar(serviceConnection.currentPositionFromPlaybackState)
                    } else {
                        serviceConnection.pauseMediaIdForCastOrLocal(currentPlayerItem?.mediaId)
                    }
                }
            }
        )
        infoText?.movementMethod = ScrollingMovementMethod()
        // The info button appears only when the description sits behind it. Its checked state then
        // toggles the scrollable infoText.
        infoButton?.visibility = if (currentPlayerItem?.podcastExpandedShowDescriptionBehindButton == true) View.VISIBLE else View.GONE
        infoButton?.onCheckedChangeListener = (
            object : CheckableImageView.OnCheckedChangeListener {
                override fun onCheckedChanged(imageView: CheckableImageView?, isChecked: Boolean) {
                    infoText?.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
            }
        )
        descriptionText?.movementMethod = ScrollingMovementMethod()
        // The host is told first, then the dialog is cancelled. Cancelling dismisses the dialog,
        // which leads to onStop and its cleanup.
        minimizeButton?.setOnClickListener {
            viewAction.closeExpandedOverlay()
            this.cancel()
        }
        // Rewind uses the player's default seek value, while forward passes 30000 to the
        // connection directly.
        fastBackwardButton?.setOnClickListener { serviceConnection.rewind(AgnoExoMediaPlayer.DEFAULT_SEEK_VALUE) }
        fastForwardButton?.setOnClickListener { serviceConnection.forward(30000) }

        // Shown only when a callback exists and the item enables sharing. The click hands the item
        // to the callback.
        shareButton?.visibility = if (shareCallback != null && currentPlayerItem?.showShareButton == true) View.VISIBLE else View.GONE
        shareButton?.setOnClickListener { currentPlayerItem?.let { shareCallback?.invoke(it) } }
        // While dragging, only the time labels follow the thumb, in seconds. The real seek happens
        // on release, converting back to milliseconds: releasing at 90 seeks to 90000.
        seekBar?.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        updateSeekBarWith(progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.let { seek(it.progress.toLong() * 1000) }
                }
            }
        )
        // Runs last, after the route button has been bound and wired in style().
        updateChromeCastSupport()
    }

    /**
     * Removing the host observer before marking DESTROYED means no later host event can move the
     * private lifecycle back up.
     */
    override fun onStop() {
        super.onStop()
        lifecycleOwner.lifecycle.removeObserver(hostLifecycleObserver)
        // Reaching DESTROYED makes LiveData drop every observer registered with
        // dialogLifecycleOwner, the poster observer included.
        dialogLifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        mainHandler.removeCallbacks(updateProgressAction)
        castStateListener?.let { castContext?.removeCastStateListener(it) }
    }

    /**
     * With no cast device or a non-castable item, the route button is hidden and any current
     * session ends with stopCasting false, which leaves the receiver's playback running. Otherwise
     * the button is shown and a fresh listener is registered.
     */
    private fun updateChromeCastSupport() {
        if (castContext?.castState == CastState.NO_DEVICES_AVAILABLE || currentPlayerItem?.chromecastEnabled != true) {
            updateChromeCastAvailability(false)
            // End the session when no device is available or the media doesn't support casting.
            castContext?.sessionManager?.endCurrentSession(false)
        } else {
            updateChromeCastAvailability(true)
            // listen on future state changes
            castStateListener?.let {
                castContext?.removeCastStateListener(it)
            }
            // The button is visible whenever devices exist and the item enables casting, and
            // hidden in every other case.
            castStateListener = CastStateListener { state ->
                if (state != CastState.NO_DEVICES_AVAILABLE) {
                    if (currentPlayerItem?.chromecastEnabled == true) {
                        updateChromeCastAvailability(true)
                    } else {
                        updateChromeCastAvailability(false)
                    }
                } else {
                    updateChromeCastAvailability(false)
                }
                // On connect, the local position is projected to now. While playing, it is the
                // last position plus the elapsed time since that update times the speed: 10000
                // updated 4000 ms ago at speed 1.5 gives 16000. Paused, it is the stored position.
                // With no state, it is 0. The same value goes into both startOffset and the player
                // settings.
                if (state == CastState.CONNECTED) {
                    currentPlayerItem?.startOffset = serviceConnection.playbackState.value?.let { playbackState ->
                        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                            val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                            (playbackState.position + timeDelta * playbackState.playbackSpeed).toLong()
                        } else {
                            playbackState.position
                        }
                    } ?: 0
                    exoMediaPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = (
                        serviceConnection.playbackState.value?.let { playbackState ->
                            if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                                (playbackState.position + timeDelta * playbackState.playbackSpeed).toLong()
                            } else {
                                playbackState.position
                            }
                        } ?: 0L
                    )
                } else if (serviceConnection.castPlayer != null) {
                    // Switching back to local
                    exoMediaPlayerViewModel.agnoMediaPlayerSettings.playbackPosition = serviceConnection.castPlayer?.currentPosition ?: 0L
                    currentPlayerItem?.startOffset = serviceConnection.castPlayer?.currentPosition
                    serviceConnection.setCasting(null)
                }
            }
            castStateListener?.let { castContext?.addCastStateListener(it) }
        }
    }

    internal fun updateChromeCastAvailability(chromeCastAvailable: Boolean) {
        castMediaRouteButton?.visibility = if (chromeCastAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Three separate try blocks mean a missing or unparseable color string only skips its own
     * group of views; the other groups are still colored. Errors are only logged.
     */
    private fun style() {
        try {
            val skinColor = Color.parseColor(currentPlayerItem?.playerSkinColor)
            seekBar?.progressTintList = ColorStateList.valueOf(skinColor)
            seekBar?.thumb?.setColorFilter(skinColor, PorterDuff.Mode.MULTIPLY)
            infoButton?.setCheckedColorFilter(skinColor)
        } catch (e: Exception) {
            Log.e(AgnoPlayerExpandedView::class.simpleName, "Error while parsing skin color", e)
        }
        try {
            val backgroundColor = Color.parseColor(currentPlayerItem?.playButtonBackgroundColor)
            playPauseButton?.setCheckedColorFilter(backgroundColor)
            playPauseButton?.setDefaultColorFilter(backgroundColor)
            infoButton?.setDefaultColorFilter(backgroundColor)
            minimizeButton?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            shareButton?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            fastBackwardButton?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            fastForwardButton?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
        } catch (e: Exception) {
            Log.e(AgnoPlayerExpandedView::class.simpleName, "Error while parsing skin color", e)
        }
        try {
            val backgroundColor = Color.parseColor(currentPlayerItem?.podcastPlayerBackgroundColor)
            holder?.setBackgroundColor(backgroundColor)
            infoText?.setBackgroundColor(backgroundColor)
        } catch (e: Exception) {
            Log.e(AgnoPlayerExpandedView::class.simpleName, "Error while parsing skin color", e)
        }
        // Connects the route button to the cast framework's device picker.
        castMediaRouteButton?.let { CastButtonFactory.setUpMediaRouteButton(context, it) }
    }

    /**
     * newPosition is in milliseconds. It goes to the cast player when one exists, otherwise to the
     * media session's transport controls.
     */
    private fun seek(newPosition: Long) {
        if (serviceConnection.castPlayer == null) {
            serviceConnection.transportControls.seekTo(newPosition)
        } else {
            serviceConnection.castPlayer?.seekTo(newPosition)
        }
    }

    /**
     * During ads the skip buttons are dimmed to 0.7 alpha and disabled. The seek bar and time
     * labels become INVISIBLE rather than GONE, so the layout doesn't shift.
     */
    private fun updateControls(isPlayingAd: Boolean) {
        fastBackwardButton?.alpha = if (isPlayingAd) 0.7f else 1.0f
        fastBackwardButton?.isEnabled = !isPlayingAd
        fastForwardButton?.alpha = if (isPlayingAd) 0.7f else 1.0f
        fastForwardButton?.isEnabled = !isPlayingAd
        seekBar?.visibility = if (isPlayingAd) View.INVISIBLE else View.VISIBLE
        timePassed?.visibility = if (isPlayingAd) View.INVISIBLE else View.VISIBLE
        timeRemaining?.visibility = if (isPlayingAd) View.INVISIBLE else View.VISIBLE
    }

    /**
     * During an ad, the ad label replaces title and subtitle, and the inline description is hidden
     * only when it is in use. Otherwise the title and subtitle become INVISIBLE when blank. The
     * description fills both views, and the inline one is GONE when the description lives behind
     * the info button.
     */
    private fun setText(isPlayingAd: Boolean) {
        if (isPlayingAd) {
            adPlaying?.visibility = View.VISIBLE
            mediaTitle?.visibility = View.INVISIBLE
            mediaSubTitle?.visibility = View.INVISIBLE
            if (currentPlayerItem?.podcastExpandedShowDescriptionBehindButton != true) {
                descriptionText?.visibility = View.INVISIBLE
            }
        } else {
            adPlaying?.visibility = View.INVISIBLE
            val title = currentPlayerItem?.podcastExpandedPlayerTitle ?: ""
            val subTitle = currentPlayerItem?.podcastExpandedPlayerSubTitle ?: ""
            mediaTitle?.setText(title)
            mediaTitle?.visibility =
                if (title.isBlank()) View.INVISIBLE else View.VISIBLE
            mediaSubTitle?.setText(subTitle)
            mediaSubTitle?.visibility = if (subTitle.isBlank()) View.INVISIBLE else View.VISIBLE
            val description = currentPlayerItem?.description
            infoText?.setText(description)
            descriptionText?.setText(description)
            descriptionText?.visibility =
                if (currentPlayerItem?.podcastExpandedShowDescriptionBehindButton == true) View.GONE else View.VISIBLE
        }
    }

    /**
     * Sets the state shown before any LiveData arrives: non-ad text, enabled controls, and the
     * seek bar at startOffset or 0. A poster is loaded only for a non-blank URL; otherwise the
     * placeholder is shown.
     */
    private fun init() {
        setText(false)
        updateControls(false)
        updateSeekBar(currentPlayerItem?.startOffset ?: 0)
        val placeholderImage = ContextCompat.getDrawable(context, R.drawable.missing_thumbnail_center)
        if (currentPlayerItem?.posterURL.isNullOrBlank().not()) {
            val posterImageLiveData = imageLoader.loadImage(currentPlayerItem?.posterURL ?: "", placeholder = placeholderImage)
            posterImageLiveData.observe(
                dialogLifecycleOwner,
                Observer { drawable ->
                    // The placeholder comes first; observing stops once the loaded image arrives.
                    if (drawable !== placeholderImage) posterImageLiveData.removeObservers(dialogLifecycleOwner)
                    imageView?.setImageDrawable(drawable)
                }
            )
        } else {
            imageView?.setImageDrawable(placeholderImage)
        }
    }

    /**
     * progress is in seconds, as the seek bar counts. Remaining time is the duration in
     * milliseconds divided by 1000, minus progress: a 300000 ms duration at progress 120 gives
     * 180. The duration comes from the cast player when casting, otherwise from the now-playing
     * metadata.
     */
    private fun updateSeekBarWith(progress: Long) {
        timePassed?.text = progress.toFormattedTime()
        if (serviceConnection.castPlayer == null) {
            timeRemaining?.text = context.getString(R.string.agno_text_remaining_time, ((serviceConnection.nowPlaying.value?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L) / 1000 - progress).toFormattedTime())
        } else {
            timeRemaining?.text = context.getString(R.string.agno_text_remaining_time, ((serviceConnection.castPlayer?.duration ?: 0L) / 1000 - progress).toFormattedTime())
        }
    }

    /**
     * Local playback takes the duration from the item's metadata extension, falling back to the
     * connection's current duration. Casting prefers a positive cast-player duration, else the
     * item's metadata duration scaled by 1000, else 0. A 125000 ms duration at 45000 ms gives max
     * 125 and progress 45, with labels showing 45 passed and 80 remaining.
     */
    private fun updateSeekBar(currentPositionMs: Long) {
        // A null ad flag leaves seeking enabled.
        seekBar?.isEnabled = serviceConnection.isNotPlayingAds ?: true
        val durationMs = if (serviceConnection.castPlayer == null) {
            currentPlayerItem?.metaDataDurationMs() ?: serviceConnection.currentMediaDuration
        } else {
            if ((serviceConnection.castPlayer?.duration ?: 0) > 0) {
                serviceConnection.castPlayer?.duration ?: 0
            } else {
                currentPlayerItem?.mediaData?.metadata?.duration?.times(1000) ?: 0
            }
        }
        seekBar?.max = (durationMs / 1000).toInt()
        seekBar?.progress = (currentPositionMs / 1000).toInt()
        // With no known duration the labels keep their previous text instead of showing a negative
        // remaining time.
        if (durationMs > 0) {
            timePassed?.text = (currentPositionMs / 1000).toFormattedTime()
            timeRemaining?.text = context.getString(R.string.agno_text_remaining_time, ((durationMs - currentPositionMs) / 1000).toFormattedTime())
        }
        // Removing before posting keeps at most one pending tick, however often this method is
        // called.
        mainHandler.removeCallbacks(updateProgressAction)
        if (serviceConnection.mediaStartedPlayingOrPaused() || serviceConnection.castPlayer != null) {
            mainHandler.postDelayed(updateProgressAction, 1000)
        }
    }

    /**
     * The cast player's position wins whenever one exists, falling back to the position derived
     * from the playback state.
     */
    private val updateProgressAction = Runnable { updateSeekBar(serviceConnection.castPlayer?.currentPosition ?: serviceConnection.currentPositionFromPlaybackState) }

    /**
     * Public so code outside the dialog can reach the poster view. It is null until onCreate binds
     * it.
     */
    var imageView: ImageView? = null

    /**
     * Every view field stays null until onCreate binds it. All access goes through safe calls, so
     * calls made earlier do nothing.
     */
    private var playPauseButton: CheckableImageView? = null
    private var holder: View? = null
    private var mediaTitle: TextView? = null
    private var mediaSubTitle: TextView? = null
    private var infoButton: CheckableImageView? = null
    private var timePassed: TextView? = null
    private var timeRemaining: TextView? = null
    private var infoText: TextView? = null
    private var descriptionText: TextView? = null
    private var adPlaying: TextView? = null
    private var seekBar: SeekBar? = null
    private var minimizeButton: ImageView? = null
    private var fastBackwardButton: ImageView? = null
    private var fastForwardButton: ImageView? = null
    private var shareButton: ImageView? = null
    private var castMediaRouteButton: MediaRouteButton? = null
}
