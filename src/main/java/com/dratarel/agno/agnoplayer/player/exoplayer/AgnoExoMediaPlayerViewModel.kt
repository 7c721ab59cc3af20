/*
 * Keeps the player's per-screen state across configuration changes: settings, current item,
 * environment, licence key, ads tag and the live refresh loop. The live loop is a chain.
 * liveMediaDataTimer ticks while it is observed, a LiveMediaValueObserver turns each tick into
 * fetchLiveMediaAsset, and the result lands in liveMediaAssetLiveData for the player to observe.
 * Setting currentPlayerItem runs the block from setAfterCurrentPlayerSet, so that block must be
 * registered before the item is set to react to it.
 */
package com.dratarel.agno.agnoplayer.player.exoplayer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.dratarel.agno.agnoplayer.content.ContentLoader
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.data.network.DataResource
import com.dratarel.agno.agnoplayer.player.AgnoMediaPlayerSettings
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.dratarel.agno.agnoplayer.player.ui.AgnoPlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Player state that outlives a configuration change (built through ViewModelProvider). */
class AgnoExoMediaPlayerViewModel : ViewModel() {

    /**
     * One settings object per view model, so it survives rotation with the rest of the state.
     */
    val agnoMediaPlayerSettings = AgnoMediaPlayerSettings()

    /**
     * Holds only one block; registering again replaces the earlier one.
     */
    private var afterCurrentPlayerSet: (() -> Unit)? = null

    /** Setting the item runs the block given to [setAfterCurrentPlayerSet]. */
    @get:JvmName("currentPlayerItem")
    @set:JvmName("currentPlayerItem")
    var currentPlayerItem: PlayerItem? = null
        set(value) {
            // The field is assigned before the block runs, so the block reads the new item. It
            // runs on every set, including null and the same item again.
            field = value
            afterCurrentPlayerSet?.invoke()
        }

    /**
     * Without the JvmName renames, the property's own accessors would compile to these same JVM
     * signatures and clash. Java callers use these get/set methods.
     */
    fun getCurrentPlayerItem() = currentPlayerItem

    fun setCurrentPlayerItem(playerItem: PlayerItem?) {
        currentPlayerItem = playerItem
    }

    var cimPlayer: com.gemius.sdk.stream.Player? = null

    /**
     * Read afresh by each fetch, so a change applies from the next fetch on.
     */
    var environment: Environment = Environment.PROD

    /** The licence key of the last item request, reused when a live item is fetched again. */
    var licenseKey: String? = null

    /** VAST tag of the current ads loader. */
    var currentAdsTag: String? = null

    /** Ticks every LIVE_STREAM_DEFAULT_DELAY_IN_SECONDS while observed. */
    val liveMediaDataTimer: LiveData<Long> = liveData {
        // The tick is local to the builder block, so if the block is cancelled after being
        // unobserved past the builder's timeout, it restarts and counts again from 1.
        var tick = 0L
        while (true) {
            // The constant is in seconds; it is multiplied by 1000 because delay takes
            // milliseconds.
            delay(AgnoExoMediaPlayer.LIVE_STREAM_DEFAULT_DELAY_IN_SECONDS * 1000L)
            emit(++tick)
        }
    }

    val liveMediaAssetLiveData = MutableLiveData<DataResource<PlayerItem>>()

    fun setAfterCurrentPlayerSet(block: () -> Unit) {
        afterCurrentPlayerSet = block
    }

    /** Fetches [playerItem] again from the content service and posts the result. */
    fun fetchLiveMediaAsset(playerItem: PlayerItem) {
        // viewModelScope runs on the main thread, so value can be set directly. The job is
        // cancelled when the view model is cleared.
        viewModelScope.launch {
            liveMediaAssetLiveData.value = try {
                // A null audioOnly counts as video, and a null mediaId falls back to identifier.
                DataResource.Success(
                    ContentLoader(environment).getPlayerItem(
                        playerItem.brandName,
                        if (playerItem.audioOnly == true) AssetSourceType.AUDIO else AssetSourceType.VIDEO,
                        licenseKey,
                        playerItem.mediaId ?: playerItem.identifier,
                        null,
                        false,
                        null
                    )
                )
            } catch (e: Exception) {
                // The exception and its message both travel in the error, so observers can show
                // either.
                DataResource.Error(e, e.message)
            }
        }
    }

    /** A new item on the cast receiver is shown as cast content. */
    fun updateCastMediaTransition(agnoPlayerView: AgnoPlayerView) {
        // Cast content is not ADS, so the title and buttons show unless the player is in
        // picture-in-picture.
        agnoPlayerView.mediaChanged(
            currentPlayerItem,
            CurrentMediaType.CAST_CONTENT,
            agnoMediaPlayerSettings.inPictureInPictureMode
        )
    }
}
