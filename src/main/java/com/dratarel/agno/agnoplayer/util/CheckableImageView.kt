/*
 * Keeps a boolean on an image view and reflects it in three places at once: the drawable state, a
 * multiply colour filter and a listener callback. Clicks and direct assignment both go through the
 * one setter.
 */
package com.dratarel.agno.agnoplayer.util

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view with a checked state: a click toggles it, the drawable gets
 * android.R.attr.state_checked (so a selector shows either state), and the colour filter set for
 * the current state is applied.
 */
class CheckableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(imageView: CheckableImageView?, isChecked: Boolean)
    }

    /** Called on every change of [isChecked], by a click or by code. */
    var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var checkedColor: Int? = null
    private var defaultColor: Int? = null

    var isChecked: Boolean = false
        set(value) {
            // Assigning the current value does nothing, so the listener fires only on real changes
            // and never twice for the same state.
            if (field == value) return
            field = value
            refreshDrawableState()
            applyColorFilter()
            onCheckedChangeListener?.onCheckedChanged(this, value)
        }

    override fun performClick(): Boolean {
        // Toggles before super.performClick, so any click listener already reads the new state.
        isChecked = !isChecked
        return super.performClick()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so the checked state can be merged into the array without
        // overflowing it.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) mergeDrawableStates(state, CHECKED_STATE)
        return state
    }

    fun setCheckedColorFilter(color: Int) {
        checkedColor = color
        applyColorFilter()
    }

    fun setDefaultColorFilter(color: Int) {
        defaultColor = color
        applyColorFilter()
    }

    private fun applyColorFilter() {
        val color = if (isChecked) checkedColor else defaultColor
        // With no colour set for the current state the filter is removed, so an unset checked
        // colour shows the drawable's own colours while checked.
        if (color == null) clearColorFilter() else setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    private companion object {
        val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }
}
