// Stand-in for the Gemius SDK configuration (com.gemius.sdk.Config), which is not served here.
// It keeps the values it was given in memory and sends nothing.
package com.gemius.sdk

object Config {
    var appName: String? = null
        private set
    var appVersion: String? = null
        private set
    var logging = false
        private set

    fun setAppInfo(name: String, version: String) {
        appName = name
        appVersion = version
    }

    fun setLoggingEnabled(enabled: Boolean) {
        logging = enabled
    }
}
