// Stand-in for the Gemius stream SDK player (com.gemius.sdk.stream.Player), which is not served
// here. It records every call in [calls], in order, and sends nothing to the hit collector.
package com.gemius.sdk.stream

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class Player(
    val playerId: String,
    val hitCollectorHost: String,
    val gemiusId: String,
    val playerData: PlayerData,
) {
    /** One entry per call: [id] is the program id (newProgram, programEvent) or the ad id. */
    data class Call(val method: String, val id: String?, val offset: Int?, val eventType: EventType?, val data: Any?)

    enum class EventType { PLAY, PAUSE, STOP, BUFFER, COMPLETE, SEEK, SKIP, BREAK, CHANGE_RES, CHANGE_VOL }

    val calls: MutableList<Call> = CopyOnWriteArrayList()

    var appContext: Context? = null
        private set

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    fun newProgram(programId: String, data: ProgramData) {
        calls += Call("newProgram", programId, null, null, data)
    }

    fun programEvent(programId: String, offset: Int, eventType: EventType, data: EventProgramData) {
        calls += Call("programEvent", programId, offset, eventType, data)
    }

    fun newAd(adId: String, data: AdData) {
        calls += Call("newAd", adId, null, null, data)
    }

    fun adEvent(programId: String?, adId: String, offset: Int, eventType: EventType) {
        calls += Call("adEvent", adId, offset, eventType, programId)
    }
}
