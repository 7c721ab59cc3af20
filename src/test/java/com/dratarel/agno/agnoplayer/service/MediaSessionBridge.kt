/*
 * Tests install these Robolectric shadows so that a controller and a session in one process talk
 * through the shared state held in MediaSessionBridge. A test must set session before any
 * transport or command call, because calls made while it is null are dropped. Only controllers
 * that have registered a callback hear metadata and session events. The queue is kept once and
 * read by every controller.
 */
package com.dratarel.agno.agnoplayer.service

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.ResultReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * Robolectric's framework MediaController reaches no MediaSession. These shadows carry controller
 * calls to [session] (through its own dispatch methods, as the system would) and the session's
 * metadata and events back to every controller's callbacks.
 */
object MediaSessionBridge {
    var session: MediaSession? = null
    val controllers = mutableListOf<ShadowMediaController>()
    var queue: List<MediaSession.QueueItem>? = null

    /**
     * Finds the one MediaSession method declared with this name, puts a RemoteUserInfo naming this
     * app's package, pid and uid in front of args, and calls it on session. So seekTo(5000)
     * becomes dispatchSeekTo(caller, 5000). A name with no match, or with several overloads, makes
     * single throw.
     */
    fun dispatch(name: String, vararg args: Any?) {
        val target = session ?: return
        val method = MediaSession::class.java.declaredMethods.single { it.name == name }
        val caller = RemoteUserInfo(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid())
        // Lets reflection call the method whatever its declared visibility.
        method.isAccessible = true
        method.invoke(target, caller, *args)
    }
}

@Implements(MediaSession::class)
class BridgedMediaSession : ShadowMediaSession() {
    /**
     * Each controller's stored metadata is set before its callbacks run, so a callback that reads
     * the controller's metadata sees the new value.
     */
    @Implementation
    fun setMetadata(metadata: MediaMetadata?) = MediaSessionBridge.controllers.forEach { controller ->
        controller.setMetadata(metadata)
        controller.callbacks.forEach { it.onMetadataChanged(metadata) }
    }

    @Implementation
    fun setQueue(queue: List<MediaSession.QueueItem>?) {
        // Controllers read this through getQueue; no callback is told of the change.
        MediaSessionBridge.queue = queue
    }

    @Implementation
    fun sendSessionEvent(event: String, extras: Bundle?) =
        MediaSessionBridge.controllers.forEach { c -> c.callbacks.forEach { it.onSessionEvent(event, extras) } }
}

@Implements(MediaController::class)
class BridgedMediaController : ShadowMediaController() {
    @Implementation
    override fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        super.registerCallback(callback, handler)
        // Joining the shared list here is what lets session metadata and events reach this
        // controller's callbacks.
        MediaSessionBridge.controllers += this
    }

    @Implementation
    fun getQueue() = MediaSessionBridge.queue

    @Implementation
    fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) =
        MediaSessionBridge.dispatch("dispatchCommand", command, args, cb)
}

@Implements(MediaController.TransportControls::class)
class BridgedTransportControls {
    @Implementation fun play() = MediaSessionBridge.dispatch("dispatchPlay")
    @Implementation fun pause() = MediaSessionBridge.dispatch("dispatchPause")
    @Implementation fun stop() = MediaSessionBridge.dispatch("dispatchStop")
    @Implementation fun seekTo(pos: Long) = MediaSessionBridge.dispatch("dispatchSeekTo", pos)
    @Implementation fun prepareFromMediaId(id: String, extras: Bundle?) =
        MediaSessionBridge.dispatch("dispatchPrepareFromMediaId", id, extras)
    @Implementation fun playFromMediaId(id: String, extras: Bundle?) =
        MediaSessionBridge.dispatch("dispatchPlayFromMediaId", id, extras)
    @Implementation fun sendCustomAction(action: String, args: Bundle?) =
        MediaSessionBridge.dispatch("dispatchCustomAction", action, args)
}
