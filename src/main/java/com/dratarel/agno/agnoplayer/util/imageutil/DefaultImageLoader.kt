/*
 * Loads images off the main thread: loadImage picks a stream by URI scheme through open, decodes
 * it on a shared two-thread pool and posts the result to the returned LiveData.
 * loadSvgImageFromBase64 instead renders an inline SVG synchronously on the caller's thread.
 */
package com.dratarel.agno.agnoplayer.util.imageutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.caverock.androidsvg.SVG
import timber.log.Timber
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.ceil

class DefaultImageLoader(context: Context) : ImageLoader {
    private val appContext = context.applicationContext

    override fun loadImage(imageUrl: String, placeholder: Drawable?): LiveData<Drawable?> {
        val result = if (placeholder != null) MutableLiveData<Drawable?>(placeholder) else MutableLiveData<Drawable?>()
        executor.execute {
            val bitmap = try {
                // use closes the stream afterwards; a stream that is not a decodable image yields
                // null rather than an exception and ends like a failure.
                open(imageUrl).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Timber.w(e, "Could not load image %s", imageUrl)
                null
            }
            // postValue is used because this runs on a pool thread; without a placeholder, a
            // failure posts null.
            result.postValue(bitmap?.let { BitmapDrawable(appContext.resources, it) } ?: placeholder)
        }
        return result
    }

    private fun open(imageUrl: String): InputStream {
        val uri = Uri.parse(imageUrl)
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> (URL(imageUrl).openConnection() as HttpURLConnection).run {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                inputStream
            }
            // A string with no scheme, such as /sdcard/a.png, is read as a plain file path.
            null -> File(imageUrl).inputStream()
            else -> appContext.contentResolver.openInputStream(uri) ?: error("No stream for $imageUrl")
        }
    }

    /** Decodes a base64 SVG and renders it at its document size; null when it is not a valid SVG. */
    fun loadSvgImageFromBase64(base64: String): BitmapDrawable? = try {
        val svg = SVG.getFromString(String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8))
        // Falls back to the viewBox when the document has no positive size. A width of 23.4
        // becomes a 24-pixel bitmap, and a missing size becomes 1 pixel so createBitmap does not
        // throw.
        val width = svg.documentWidth.takeIf { it > 0 } ?: svg.documentViewBox?.width() ?: 0f
        val height = svg.documentHeight.takeIf { it > 0 } ?: svg.documentViewBox?.height() ?: 0f
        val bitmap = Bitmap.createBitmap(ceil(width).toInt().coerceAtLeast(1), ceil(height).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap))
        BitmapDrawable(appContext.resources, bitmap)
    } catch (e: Exception) {
        Timber.w(e, "Could not decode SVG image")
        null
    }

    private companion object {
        const val TIMEOUT_MS = 8000
        /**
         * The threads are daemons shared by every loader, so the pool does not keep the JVM from
         * exiting.
         */
        val executor = Executors.newFixedThreadPool(2) { Thread(it, "agno-image-loader").apply { isDaemon = true } }
    }
}
