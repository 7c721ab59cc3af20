/*
 * Small shared helpers: log gates keyed on LogLevel, two LiveData adapters and a duration
 * formatter. None keeps state beyond what each returned LiveData or observer closes over.
 */
package com.dratarel.agno.agnoplayer.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.dratarel.agno.agnoplayer.analytics.Event
import com.dratarel.agno.agnoplayer.player.LogLevel
import timber.log.Timber
import java.util.Locale

/** Logs [message] only when [logLevel] is [LogLevel.DEBUG]. */
fun debug(logLevel: LogLevel?, tag: String, message: String) {
    if (logLevel == LogLevel.DEBUG) Timber.tag(tag).d(message)
}

/** Logs [t] unless [logLevel] is null or [LogLevel.NONE]. */
fun exception(logLevel: LogLevel?, tag: String, t: Throwable) {
    if (logLevel != null && logLevel != LogLevel.NONE) Timber.tag(tag).e(t)
}

/** Passes an event on only when its name differs from the last one passed on. */
fun LiveData<Event>.distinctUntilChangedByName(): LiveData<Event?> {
    val result = MediatorLiveData<Event?>()
    // first lets the very first event pass even when its name is null, which would otherwise equal
    // the initial lastName and be dropped.
    var first = true
    var lastName: String? = null
    result.addSource(this) { event ->
        if (first || event?.name != lastName) {
            first = false
            lastName = event?.name
            result.value = event
        }
    }
    return result
}

/** Delivers the next value to [observer] once, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The observer is removed before the value is delivered, so a callback that sets the
            // LiveData again is not called a second time.
            removeObserver(this)
            observer(value)
        }
    })
}

/** Seconds as m:ss, or h:mm:ss from one hour on; negative values count as 0. */
fun Long.toFormattedTime(): String {
    // For example, 3725 gives 1:02:05, 59 gives 0:59 and -5 gives 0:00; Locale.ROOT keeps the
    // digits ASCII whatever the device locale.
    val seconds = coerceAtLeast(0)
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) else String.format(Locale.ROOT, "%d:%02d", m, s)
}
