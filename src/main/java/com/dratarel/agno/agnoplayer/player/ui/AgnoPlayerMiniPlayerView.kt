/*
 * Shows a compact player bar for one PlayerItem, with its titles, a play/pause toggle, a close
 * button and a progress bar. The toggle sends play and pause requests through
 * AgnoServiceConnection. setConnection subscribes to that connection's LiveData, and each handler
 * acts only while the connection's now-playing media id matches the current item.
 * updateProgressBar re-posts itself every second on the view's handler. setPlayerItem supplies the
 * titles and the colors that the other methods read, so it should run before the bar is shown.
 */
package com.dratarel.agno.agnoplayer.player.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.dratarel.agno.agnoplayer.R
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.extensions.metaDataDurationMs
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.CheckableImageView
import com.google.android.exoplayer2.Player

class AgnoPlayerMiniPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var playPauseButton: CheckableImageView? = null
    /**
     * Set by setConnection; the play/pause listener reads it without a guard, so setConnection
     * must run before the user can toggle the button.
     */
    lateinit var serviceConnection: AgnoServiceConnection
    private var holder: View? = null
    private var progressBar: ProgressBar? = null
    private var closeButton: View? = null
    private var mediaTitleView: TextView? = null
    private var mediaSubTitleView: TextView? = null
    private var adPlayingView: TextView? = null
    private var currentPlayerItem: PlayerItem? = null
    private var controlActionHandler: ViewAction? = null
    init {
        loadLayout(context)
    }

    private fun loadLayout(context: Context) {
        inflate(context, R.layout.layout_agno_mini_player, this)
        playPauseButton = findViewById(R.id.play_pause_button)
        closeButton = findViewById(R.id.close_button)
        mediaTitleView = findViewById(R.id.media_title)
        mediaSubTitleView = findViewById(R.id.media_subtitle)
        adPlayingView = findViewById(R.id.ad_playing)
        holder = findViewById(R.id.holder)
        progressBar = findViewById(R.id.progress_bar)
        // Checked means play. Playback resumes from the item's startOffset, or 0 when there is no
        // item or offset.
        playPauseButton?.onCheckedChangeListener = CheckableImageView.OnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                serviceConnection.playMediaIdForCastOrLocal(currentPlayerItem?.mediaId, currentPlayerItem?.startOffset ?: 0)
            } else {
                serviceConnection.pauseMediaIdForCastOrLocal(currentPlayerItem?.mediaId)
            }
        }
        // Pending progress updates are removed first, so a hidden bar does not keep polling the
        // connection.
        closeButton?.setOnClickListener {
            handler?.removeCallbacks(updateProgressAction)
            controlActionHandler?.closeMiniPlayer()
            showOrHide(false)
        }
        holder?.setOnClickListener {
            controlActionHandler?.openExpandedOverlay()
        }
    }

    internal fun setControlHandler(controlHandler: ViewAction) {
        this.controlActionHandler = controlHandler
    }

    /**
     * Observers are registered only if a lifecycle owner is found in this view's tree; otherwise
     * the connection is stored but nothing is observed.
     */
    internal fun setConnection(connection: AgnoServiceConnection) {
        serviceConnection = connection
        ViewTreeLifecycleOwner.get(this)?.let { owner ->
            connection.playbackState.observe(owner, Observer {
                // Buffering counts as playing, so the toggle stays checked and the progress loop
                // starts before audio is actually heard.
                if (connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == currentPlayerItem?.mediaId) {
                    if (it.state == PlaybackStateCompat.STATE_BUFFERING ||
                        it.state == PlaybackStateCompat.STATE_PLAYING) {

                        playPauseButton?.isChecked = true
                        setTitle(false)
                        updateProgressBar()
                    } else if (it.state == PlaybackStateCompat.STATE_PAUSED) {
                        playPauseButton?.isChecked = false
                    }
                }
            })
            connection.castPlaybackState.observe(owner, Observer {
                if (connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != currentPlayerItem?.mediaId) return@Observer
                if (it != null && it == PlaybackStateCompat.STATE_PLAYING) {
                    playPauseButton?.isChecked = true
                } else if (it != null && it == PlaybackStateCompat.STATE_PAUSED) {
                    playPauseButton?.isChecked = false
                }
            })
            // When the connection switches to another media id, this bar stops its progress loop
            // and shows the paused state.
            connection.nowPlaying.observe(owner, Observer {
                if (it?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != currentPlayerItem?.mediaId) {
                    // Not current item so stop this
                    playPauseButton?.isChecked = false
                    handler?.removeCallbacks(updateProgressAction)
                }
            })
            // The pair's first value is the ad duration. Any value above zero switches the titles
            // to the ad label, and zero restores the item titles.
            connection.playingAds.observe(owner, Observer {
                if (it != null) {
                    setTitle(it.first > 0f)
                }
            })
            connection.castPlaybackState.observe(owner, Observer {
                if (serviceConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == currentPlayerItem?.mediaId) {
                    if (it != null && it == PlaybackStateCompat.STATE_PLAYING) {
                        playPauseButton?.isChecked = true
                    } else if (it != null && it == PlaybackStateCompat.STATE_PAUSED) {
                        playPauseButton?.isChecked = false
                    }
                }
            })
        }
    }

    /**
     * INVISIBLE is used instead of GONE so the text rows keep their space and the bar does not
     * change height when ads start or stop.
     */
    private fun setTitle(isPlayingAd: Boolean) {
        if (isPlayingAd) {
            adPlayingView?.visibility = View.VISIBLE
            mediaTitleView?.visibility = View.INVISIBLE
            mediaSubTitleView?.visibility = View.INVISIBLE
        } else {
            adPlayingView?.visibility = View.INVISIBLE
            // With no current item, the ad label is hidden but the title views keep their previous
            // text and visibility.
            currentPlayerItem?.let {
                val firstTitle = it.podcastMiniPlayerTitle
                val secondTitle = it.podcastMiniPlayerSubTitle
                mediaTitleView?.text = firstTitle
                mediaTitleView?.visibility = if (firstTitle.isBlank()) View.INVISIBLE else View.VISIBLE
                // isSelected is set so that a marquee ellipsize, if the layout uses one, can
                // scroll long titles.
                mediaTitleView?.isSelected = true
                mediaSubTitleView?.text = secondTitle
                mediaSubTitleView?.visibility = if (secondTitle.isBlank()) View.INVISIBLE else View.VISIBLE
                mediaSubTitleView?.isSelected = true
            }
        }
    }

    /**
     * Updates the progress bar and schedules the next update.
     */
    private fun updateProgressBar(currentPosition: Long? = null) {
        // The method returns without scheduling anything until a connection exists, so an early
        // call from setPlayer or showOrHide does nothing.
        if (::serviceConnection.isInitialized) {
            val isPlayingAd = serviceConnection.isNotPlayingAds?.let { !it } ?: false
            // The elvis fallback binds inside the else branch. During an ad the ad duration is
            // used; otherwise the item metadata duration is used, or currentMediaDuration if there
            // is none.
            val imaMediaDuration: Long =
                if (isPlayingAd) serviceConnection.playingAds.value?.first!!.toLong() else currentPlayerItem?.metaDataDurationMs()
                    ?: serviceConnection.currentMediaDuration
            // The bar works in whole seconds. For example, a duration of 185000 ms gives a max of
            // 185, and a position of 61500 ms gives a progress of 61.
            progressBar?.max = (imaMediaDuration / 1000L).toInt()
            // An explicit position (the start offset from showOrHide) wins over the cast player's
            // and then the playback-state position, except during an ad.
            val imaPlaybackPosition =
                if (isPlayingAd) serviceConnection.playingAds.value!!.second else currentPosition
                    ?: serviceConnection.castPlayer?.currentPosition ?: serviceConnection.currentPositionFromPlaybackState
            // Integer division truncates, so the bar moves only once a full second has passed.
            progressBar?.progress = (imaPlaybackPosition / 1000L).toInt()
            // Remove scheduled updates.
            handler?.removeCallbacks(updateProgressAction)
            // Removing the callback before posting keeps at most one pending update, even when
            // playback-state events call this method repeatedly. handler is null while the view is
            // detached, and then no update is scheduled.
            handler?.postDelayed(updateProgressAction, 1000L)
        }
    }

    private val updateProgressAction = Runnable { updateProgressBar() }

    /**
     * A null player is treated as not playing.
     */
    internal fun setPlayer(player: Player?) {
        updateProgressBar()
        playPauseButton?.isChecked = player?.isPlaying ?: false
    }

    /**
     * GONE hides the content area completely. Showing it redraws progress from the item's
     * startOffset, falling back to live positions when there is no offset.
     */
    fun showOrHide(showContent: Boolean) {
        holder?.visibility = if (showContent) View.VISIBLE else View.GONE

        if (showContent) {
            updateProgressBar(currentPlayerItem?.startOffset)
        }
    }

    fun reset() {
        showOrHide(false)
    }

    /**
     * Titles are refreshed right away. The colors are applied only for fields that are present, so
     * colors from an earlier item remain when a field is null.
     */
    fun setPlayerItem(playerItem: PlayerItem?) {
        currentPlayerItem = playerItem
        setTitle(false)
                
        // Apply the player skin color if available
        playerItem?.playerSkinColor?.let { skinColor ->
            try {
                // parseColor throws for strings it cannot read. Each color is parsed separately,
                // so one bad value is logged and skipped without blocking the others.
                val color = Color.parseColor(skinColor)
                progressBar?.progressTintList = ColorStateList.valueOf(color)
            } catch (e: Exception) {
                Log.w(AgnoPlayerMiniPlayerView::class.java.simpleName, "Error while parsing player skin color $skinColor", e)
            }
        }
        // Apply the play button background color if provided
        playerItem?.playButtonBackgroundColor?.let { bgColor ->
            try {
                val color = Color.parseColor(bgColor)
                // The same color is used for both the checked and the default filter, so the
                // button's tint does not change between play and pause.
                playPauseButton?.setCheckedColorFilter(color)
                playPauseButton?.setDefaultColorFilter(color)
            } catch (e: Exception) {
                Log.w(AgnoPlayerMiniPlayerView::class.java.simpleName, "Error while parsing play button background color $bgColor", e)
            }
        }
        // Set holder background color if available
        playerItem?.podcastPlayerBackgroundColor?.let { bgColor ->
            try {
                val color = Color.parseColor(bgColor)
                holder?.setBackgroundColor(color)
            } catch (e: Exception) {
                Log.w(AgnoPlayerMiniPlayerView::class.java.simpleName, "Error while parsing podcast player background color $bgColor", e)
            }
        }
    }
}
