/*
 * Configures a Koin application with the Android context and the app module, then initialises the
 * Gemius SDK with the player name and build version, logging off.
 */
package com.dratarel.agno.agnoplayer.player

import android.content.Context
import com.dratarel.agno.agnoplayer.BuildConfig
import com.dratarel.agno.agnoplayer.di.appModule
import com.gemius.sdk.Config
import com.gemius.sdk.GemiusSdk
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication

/**
 * Implements the function type taking a KoinApplication, so an instance can be passed wherever
 * such a configuration lambda is expected.
 */
internal class AgnoPlayerKoinSetup(private val context: Context) : (KoinApplication) -> Unit {

    override fun invoke(app: KoinApplication) {
        app.androidContext(context)
        app.modules(appModule)

        GemiusSdk.init(context)
        Config.setAppInfo("AgnoPlayer", BuildConfig.VERSION_NAME)
        Config.setLoggingEnabled(false)
    }
}
