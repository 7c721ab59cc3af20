// Stand-ins for the data holders of the Gemius stream SDK (com.gemius.sdk.stream), which is not
// served here. They only hold values.
package com.gemius.sdk.stream

class PlayerData

data class ProgramData(
    var name: String? = null,
    /** Seconds; -1 for a live stream. */
    var duration: Int? = null,
    var programType: ProgramType? = null,
    var live: Boolean? = null,
    /** Width x height, e.g. "1280x720". */
    var resolution: String? = null,
) {
    enum class ProgramType { AUDIO, VIDEO }
}

data class EventProgramData(
    /** 0-100. */
    var volume: Int? = null,
    var resolution: String? = null,
)

data class AdData(
    var name: String? = null,
    /** Seconds. */
    var duration: Int? = null,
)
