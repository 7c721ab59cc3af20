/*
 * Koin module giving one shared service connection and one image loader, both built on the app
 * context.
 */
package com.dratarel.agno.agnoplayer.di

import com.dratarel.agno.agnoplayer.service.AgnoServiceConnection
import com.dratarel.agno.agnoplayer.util.imageutil.DefaultImageLoader
import com.dratarel.agno.agnoplayer.util.imageutil.ImageLoader
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single { AgnoServiceConnection.getInstance(androidContext()) }
    single<ImageLoader> { DefaultImageLoader(androidContext()) }
}
