// Stand-in for the customer data model of the Mux Data SDK (com.mux.stats.sdk.core.model), which
// is not served here. It only holds values.
package com.mux.stats.sdk.core.model

data class CustomerData(
    val customerPlayerData: CustomerPlayerData,
    val customerVideoData: CustomerVideoData,
)

data class CustomerPlayerData(
    /** The Mux environment key. */
    var environmentKey: String? = null,
    var subPropertyId: String? = null,
    var playerVersion: String? = null,
)

data class CustomerVideoData(
    var videoId: String? = null,
    var videoTitle: String? = null,
    var videoIsLive: Boolean? = null,
)
