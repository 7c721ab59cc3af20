/*
 * Test helpers for the media service. writeWav makes a playable audio file, resetLibrarySingletons
 * clears process-wide state by reflection, and idleUntil drives Robolectric's main looper while
 * ExoPlayer's thread runs. startMediaService builds a bound service on top of a reset, and tests
 * then use idleUntil to wait for playback effects.
 */
package com.dratarel.agno.agnoplayer

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.dratarel.agno.agnoplayer.player.AgnoPlayerKoin
import com.dratarel.agno.agnoplayer.player.ExoPlayerManager
import com.dratarel.agno.agnoplayer.service.AgnoPlayerMediaService
import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.service.MediaSessionBridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.koin.core.KoinApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Writes a mono 16-bit 8 kHz WAV with a 440 Hz tone, which ExoPlayer plays under Robolectric. */
fun writeWav(file: File, seconds: Double = 1.0): File {
    val rate = 8000
    val samples = (rate * seconds).toInt()
    // Standard 44-byte WAV header plus two bytes per sample; at 1.0 s that is 8000 samples and
    // 16044 bytes in all.
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    // The fmt chunk holds size 16, PCM format 1, one channel, the rate, a byte rate of rate*2, a
    // block align of 2, then 16 bits per sample.
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
        .putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(samples * 2)
    // An amplitude of 8000 stays well inside the 16-bit range of ±32767.
    repeat(samples) { buffer.putShort((sin(2 * PI * 440 * it / rate) * 8000).toInt().toShort()) }
    file.writeBytes(buffer.array())
    return file
}

/** Koin, the service connection and the shared audio player live for the process; each test starts them afresh. */
fun resetLibrarySingletons() {
    // Closed too, or appModule's single keeps an earlier test's connection.
    (AgnoPlayerKoin::class.java.getDeclaredField("app").apply { isAccessible = true }.get(null) as KoinApplication?)?.close()
    for ((type, field) in listOf(
        AgnoPlayerKoin::class.java to "app",
        AgnoServiceConnection::class.java to "instance",
        ExoPlayerManager::class.java to "player",
    )) {
        // get(null) and set(null, null) act on static fields, so each listed name must be a static
        // field of its class.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** Advances the main looper in 50 ms steps, giving ExoPlayer's real-time playback thread time too, until [condition]. */
fun idleUntil(failure: () -> String = { "condition not met" }, condition: () -> Boolean) {
    // At most 400 rounds, giving 20 s of looper time and about 4 s of real sleep before the
    // assertion fails.
    repeat(400) {
        if (condition()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    throw AssertionError(failure())
}

/**
 * Starts the library's media service afresh (see [resetLibrarySingletons]) and hands it to whoever
 * binds it, as Android would; with the tests' bridge shadows its session answers controllers.
 */
fun startMediaService(): ServiceController<AgnoPlayerMediaService> {
    // The reset comes first so create() runs against freshly cleared singletons.
    resetLibrarySingletons()
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AgnoPlayerMediaService::class.java).create()
    val session = AgnoPlayerMediaService::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.get(service.get()) as MediaSessionCompat
    MediaSessionBridge.controllers.clear()
    MediaSessionBridge.queue = null
    MediaSessionBridge.session = session.mediaSession as MediaSession
    // Robolectric then answers bindService for this component with the binder that onBind returned
    // for the browser service action.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AgnoPlayerMediaService::class.java),
        service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    )
    return service
}
