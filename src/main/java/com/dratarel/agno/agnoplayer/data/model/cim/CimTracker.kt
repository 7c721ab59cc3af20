/*
 * Feeds the Gemius stream SDK's CIM player with program and ad data for the current item.
 * onNewProgramData must run first for each item. It stores the local ExoPlayer that later program
 * events read their position from, then announces the program with its name, duration, type, live
 * flag and video resolution. onNewProgramEvent and onNewAdEvent report events against the same
 * program id, converting millisecond positions to whole seconds.
 */
package com.dratarel.agno.agnoplayer.data.model.cim

import android.content.Context
import com.dratarel.agno.agnoplayer.data.model.AssetType
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.exoplayer.TrackInfoResolver
import com.dratarel.agno.agnoplayer.player.mediasource.MediaSourceResolver
import com.gemius.sdk.stream.AdData
import com.gemius.sdk.stream.EventProgramData
import com.gemius.sdk.stream.Player
import com.gemius.sdk.stream.ProgramData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Tells the Gemius stream player (CIM) about the current program and its events. Nothing is sent
 * when the cimPlayer passed in is null. Offsets are in whole seconds.
 */
class CimTracker(
    private val trackInfoResolver: TrackInfoResolver,
    mediaSourceResolver: MediaSourceResolver,
    context: Context,
) {
    // The local player the program positions come from; set by onNewProgramData.
    private var exoPlayer: ExoPlayer? = null

    fun onNewProgramData(
        cimPlayer: Player?,
        exoPlayer: ExoPlayer?,
        playerItem: PlayerItem,
        trackSelector: DefaultTrackSelector,
    ) {
        // Stored before the null check, so the player is replaced for every item even when no CIM
        // player is given.
        this.exoPlayer = exoPlayer
        if (cimPlayer == null) return
        // An item counts as live when isLive is true or its assetType is LIVE; live programs send
        // duration -1.
        val live = playerItem.isLive == true || playerItem.assetType == AssetType.LIVE
        // The item's metadata gives the duration in seconds; the player's is used otherwise.
        val duration = playerItem.mediaData?.metadata?.duration?.takeIf { it != C.TIME_UNSET && it > 0 }
            ?: exoPlayer?.duration?.takeIf { it != C.TIME_UNSET }?.div(1000)
        // With no metadata duration and a player duration of 93500 ms, the duration is 93; with
        // neither, null is sent. AUDIO is chosen when the item says audioOnly or trackInfoResolver
        // reports audio only.
        cimPlayer.newProgram(programId(playerItem), ProgramData(
            name = playerItem.itemTitle,
            duration = if (live) -1 else duration?.toInt(),
            programType = if (playerItem.audioOnly == true || trackInfoResolver.isAudioOnly(trackSelector))
                ProgramData.ProgramType.AUDIO else ProgramData.ProgramType.VIDEO,
            live = live,
            resolution = resolution(trackSelector),
        ))
    }

    /**
     * The position comes from [castPlayer] while it has a cast session, otherwise from the local
     * player. [volume] (0-100) and [resolution] ("WxH") are sent when given.
     */
    fun onNewProgramEvent(
        cimPlayer: Player?,
        playerItem: PlayerItem?,
        castPlayer: CastPlayer?,
        eventType: Player.EventType,
        volume: Int? = null,
        resolution: String? = null,
    ) {
        if (cimPlayer == null || playerItem == null) return
        // A cast player without a session is ignored; with no local player either, position 0 is
        // used.
        val position = castPlayer?.takeIf { it.isCastSessionAvailable }?.currentPosition
            ?: exoPlayer?.currentPosition ?: 0L
        // Integer division truncates, so 65999 ms is reported as 65 s.
        cimPlayer.programEvent(programId(playerItem), (position / 1000).toInt(), eventType,
            EventProgramData(volume = volume, resolution = resolution))
    }

    /**
     * An ad event for the ad [adId] within the current program; [adData] announces a new ad
     * first. [position] is the ad's own position in ms.
     */
    fun onNewAdEvent(
        cimPlayer: Player?,
        playerItem: PlayerItem?,
        adId: String,
        position: Long,
        eventType: Player.EventType,
        adData: AdData? = null,
    ) {
        if (cimPlayer == null) return
        // newAd is called before adEvent, so the ad is known when its first event arrives; without
        // an item the program id is null.
        adData?.let { cimPlayer.newAd(adId, it) }
        cimPlayer.adEvent(playerItem?.let { programId(it) }, adId, (position / 1000).toInt(), eventType)
    }

    /**
     * mediaId first, identifier as fallback, so one item always maps to the same id.
     */
    private fun programId(playerItem: PlayerItem) = playerItem.mediaId ?: playerItem.identifier ?: ""

    // The largest video format the track selector has mapped, as "WxH", or null without video.
    private fun resolution(trackSelector: DefaultTrackSelector): String? {
        // Null before the selector has mapped any tracks.
        val info = trackSelector.currentMappedTrackInfo ?: return null
        // Looks at every format of every video renderer, skips unknown or zero sizes, and keeps
        // the largest area, so 640x360 and 1280x720 give "1280x720".
        return (0 until info.rendererCount)
            .filter { info.getRendererType(it) == C.TRACK_TYPE_VIDEO }
            .flatMap { renderer ->
                val groups = info.getTrackGroups(renderer)
                (0 until groups.length).flatMap { g -> (0 until groups[g].length).map { groups[g].getFormat(it) } }
            }
            .filter { it.width > 0 && it.height > 0 }
            .maxByOrNull { it.width * it.height }
            ?.let { "${it.width}x${it.height}" }
    }
}
