/*
 * Lets library classes resolve dependencies from a private Koin application held by AgnoPlayerKoin
 * instead of the global one. start creates that application once, thread-safely, and any lookup
 * before start throws IllegalStateException.
 */
package com.dratarel.agno.agnoplayer.player

import android.content.Context
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication

/**
 * Resolves from the library's own Koin, so a host app's Koin (if any) is neither needed nor
 * touched. [AgnoPlayerKoin.start] must have run before the first get() or inject().
 */
interface AgoPlayerKoinComponent : KoinComponent {
    override fun getKoin(): Koin = AgnoPlayerKoin.koin
}

object AgnoPlayerKoin {

    @Volatile
    private var app: KoinApplication? = null

    internal val koin: Koin
        get() = checkNotNull(app) { "AgnoPlayerKoin.start(context) has not run" }.koin

    /**
     * Creates the library's Koin on the first call; later calls do nothing.
     */
    fun start(context: Context) {
        if (app == null) synchronized(this) {
            // Checked again under the lock, so two racing callers build only one app; the
            // application context keeps no activity alive.
            if (app == null) app = koinApplication(AgnoPlayerKoinSetup(context.applicationContext))
        }
    }
}
