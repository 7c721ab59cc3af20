/*
 * Checks time formatting, and the decoding of a base64 SVG play button into a bitmap, under
 * Robolectric.
 */
package com.dratarel.agno.agnoplayer.util

import android.graphics.Color
import android.util.Base64
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.extensions.customPlayButtonDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilsTest {
    @Test
    fun formatsSecondsAsMinutesOrHours() {
        assertEquals("0:00", 0L.toFormattedTime())
        assertEquals("1:05", 65L.toFormattedTime())
        assertEquals("59:59", 3599L.toFormattedTime())
        assertEquals("1:00:00", 3600L.toFormattedTime())
        // 7384 s is 2 h, 3 min and 4 s; once hours appear, minutes and seconds are padded to two
        // digits.
        assertEquals("2:03:04", 7384L.toFormattedTime())
        // A negative count is expected to read as zero.
        assertEquals("0:00", (-5L).toFormattedTime())
    }

    @Test
    fun customPlayButtonDrawableDecodesBase64Svg() {
        val context = RuntimeEnvironment.getApplication()
        fun base64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="20"><rect width="40" height="20" fill="#FF0000"/></svg>"""
        val bitmap = PlayerItem(customPlayButton = base64(svg)).customPlayButtonDrawable(context)!!.bitmap
        assertEquals(40, bitmap.width)
        assertEquals(20, bitmap.height)
        // This is the centre of the 40 by 20 red rectangle.
        assertEquals(Color.RED, bitmap.getPixel(20, 10))
        // Text that is not SVG gives null rather than throwing.
        assertNull(PlayerItem(customPlayButton = base64("not an svg")).customPlayButtonDrawable(context))
    }
}
