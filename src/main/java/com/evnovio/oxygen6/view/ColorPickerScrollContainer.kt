/*
 * A ScrollView whose scrolling can be switched off through the public scrollable flag. While the
 * flag is false it neither intercepts nor handles touches. MyColorPickerView clears the flag on
 * ACTION_DOWN and sets it again on other actions.
 */
package com.evnovio.oxygen6.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ColorPickerScrollContainer : ScrollView {
    var scrollable: Boolean = true

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Returning false here leaves the touched child with the whole gesture, so a vertical drag is
     * not taken over as a scroll.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollable) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollable) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }
}
