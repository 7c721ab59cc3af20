/*
 * Defines every analytics event the player reports as a sealed family of small classes. Each
 * carries at most one value, which also goes into its printable name.
 */
package com.dratarel.agno.agnoplayer.analytics

import com.dratarel.agno.agnoplayer.analytics.ad.AdType
import com.google.android.exoplayer2.Player

/**
 * An analytics event. [name] is the class name, followed by the value in brackets for events
 * that carry one (e.g. "FivePercentProgress(5)"), so equal values give equal names.
 */
sealed class Event(value: Any? = null) {
    /**
     * Evaluated in the base constructor, but javaClass is already the runtime subclass. So
     * Pause(1200) gives "Pause(1200)", Error(null) gives plain "Error", and AdBegin(LINEAR) gives
     * "AdBegin(LINEAR)".
     */
    val name: String = javaClass.simpleName + (value?.let { "($it)" } ?: "")

    class Playing(val position: Long) : Event(position)
    class Play(val position: Long) : Event(position)
    class Pause(val position: Long) : Event(position)
    class Seeking(val position: Long) : Event(position)
    class Seeked(val position: Long) : Event(position)
    class Ended(val position: Long) : Event(position)
    class Waiting(val position: Long) : Event(position)
    class Error(val message: String?) : Event(message)
    class ErrorCode(val code: Int) : Event(code)
    class FivePercentProgress(val percent: Int) : Event(percent)
    class ThirtySecondsProgress(val seconds: Int) : Event(seconds)
    /**
     * Created passes no value up, so its name is always "Created", whatever player it holds.
     */
    class Created(val player: Player?) : Event()
    class UniquePlay : Event()
    class ContentPlay : Event()
    class ContentPlaying : Event()
    class AdPlaying : Event()
    class MediaLoaded : Event()
    class Mute : Event()
    class UnMute : Event()
    class CloseMiniPlayerClicked : Event()
    class ExpandMiniPlayerToExpandedPlayerClicked : Event()
    class CollapseExpandedPlayerToMiniPlayerClicked : Event()
    class AdBegin(val adType: AdType) : Event(adType)
    class AdImpression : Event()
    class AdEnd : Event()
    class AdBreakBegin : Event()
    class AdBreakEnd : Event()
    class AdSkip : Event()
    class AdLoaded : Event()
    class AdFirstQuartile : Event()
    class AdMidPoint : Event()
    class AdThirdQuartile : Event()
    class AdBreakFetchError : Event()
    class AdTimeout : Event()
    class AdLog : Event()

    /**
     * Events are plain classes compared by identity, so string templates and logs print the name.
     */
    override fun toString() = name
}
