/*
 * Puts image loading behind a LiveData so views can observe the result; DefaultImageLoader
 * implements it with a background pool and scheme-based stream opening.
 */
package com.dratarel.agno.agnoplayer.util.imageutil

import android.graphics.drawable.Drawable
import androidx.lifecycle.LiveData

interface ImageLoader {
    /**
     * Loads [imageUrl] (http(s) URL, content/file URI or file path) off the main thread. The
     * LiveData holds [placeholder] first when one is given, then the image, or [placeholder] again
     * when loading fails.
     */
    fun loadImage(imageUrl: String, placeholder: Drawable? = null): LiveData<Drawable?>
}
