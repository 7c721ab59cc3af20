// Stand-in for the Gemius SDK (com.gemius.sdk.GemiusSdk), which is not served here. It keeps
// the context it was initialised with in memory and sends nothing.
package com.gemius.sdk

import android.content.Context

object GemiusSdk {
    /** The application context of the last init, or null before any. */
    @Volatile
    var appContext: Context? = null
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
