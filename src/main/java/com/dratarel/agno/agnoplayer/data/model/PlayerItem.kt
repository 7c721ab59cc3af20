/*
 * Holds everything the player needs about one item: sources, ad settings, playback flags, tracking
 * ids and podcast display options. It is Parcelable, and so are its nested types, so the whole
 * item can travel in a Bundle as MediaSource.createBundle puts it. containsPlayableData tells
 * whether any source URL is present.
 */
package com.dratarel.agno.agnoplayer.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One playable item as the content service describes it (Gson maps the JSON fields by name).
 * Every field has a default, so a missing JSON field keeps it.
 */
@Parcelize
data class PlayerItem(
    val identifier: String? = null,
    val mediaId: String? = null,
    val brandName: String? = null,
    val itemTitle: String? = null,
    val description: String? = null,
    val posterURL: String? = null,
    val url: String? = null,
    val playerItemSource: PlayerItemSource? = null,
    val mediaData: MediaData? = null,
    val vastUrl: String? = null,
    val adTimeout: Int? = null,
    val playAdBeforeStartPosition: Boolean = true,
    val noAds: Boolean = false,
    val loop: Boolean = false,
    val autoplay: Boolean? = null,
    val muteOnAutoplay: Boolean? = null,
    val audioOnly: Boolean? = null,
    val autoPlayOnlyInView: Boolean? = null,
    val isLive: Boolean? = null,
    val assetType: AssetType? = null,
    val liveOfflineMessage: String? = null,
    val keyboardControls: Boolean? = null,
    val chromecastEnabled: Boolean? = null,
    val cimId: String? = null,
    val muxId: String? = null,
    val muxAnalyticsSampleRate: Int? = null,
    val agnoplayData: Boolean? = null,
    /** Type of the events the data plugin posts. */
    val agnoplayDataCaptureEventType: String? = null,
    val chaptersUrl: String? = null,
    val chapters: Boolean? = null,
    val podcastFeature: PodcastFeature? = null,
    val podcastResumeStrategy: PodcastResumeStrategy? = null,
    /** Start position in ms. */
    var startOffset: Long? = null,
    val podcastMiniPlayerTitle: String = "",
    val podcastMiniPlayerSubTitle: String = "",
    val podcastExpandedPlayerTitle: String? = null,
    val podcastExpandedPlayerSubTitle: String? = null,
    val podcastExpandedShowDescriptionBehindButton: Boolean? = null,
    val showShareButton: Boolean? = null,
    val playerSkinColor: String? = null,
    val playButtonBackgroundColor: String? = null,
    val podcastPlayerBackgroundColor: String? = null,
    /** Base64 SVG. */
    val customPlayButton: String? = null,
) : Parcelable {

    // True when either playerItemSource.src or url has a non-blank value. Either one is enough;
    // src "  " with url null gives false.
    fun containsPlayableData(): Boolean = !playerItemSource?.src.isNullOrBlank() || !url.isNullOrBlank()
}

/**
 * MediaSource prefers src over url when both are set.
 */
@Parcelize
data class PlayerItemSource(val src: String? = null, val type: String? = null) : Parcelable

/**
 * metadata.duration, in seconds, is the duration CimTracker prefers over the player's.
 */
@Parcelize
data class MediaData(val metadata: Metadata? = null, val locations: Locations? = null) : Parcelable

/** duration is in seconds. */
@Parcelize
data class Metadata(val duration: Long? = null) : Parcelable

/**
 * Adaptive stream locations, each with one src.
 */
@Parcelize
data class Locations(val adaptive: List<AdaptiveLocation>? = null) : Parcelable

@Parcelize
data class AdaptiveLocation(val src: String? = null) : Parcelable

/** A chapter mark; startTime is in seconds. */
@Parcelize
data class Chapter(val title: String? = null, val startTime: Long? = null) : Parcelable
