/*
 * Tracks whether a horizontal scroll view is idle, dragged by the finger or flinging, and reports
 * each state through onScrollChanged. Moves mark TOUCH_SCROLL and cancel polling. Lifting the
 * finger starts a runnable that compares scrollX with currentX every 50 ms. It reports FLING while
 * the position still changes and IDLE once two samples match.
 */
package com.evnovio.oxygen6.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class MyHorizontalScrollView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs) {
    /**
     * Handler() with no looper binds to the creating thread's looper, so the polling runs on the
     * UI thread.
     */
    private val mHandler = Handler()
    var scrollType: ScrollType = ScrollType.IDLE
        private set
    var onScrollChanged: ((scrollType: ScrollType)->Unit)? = null
    var currentX: Int = 0
        private set

    // Polls the scroll position after release until the fling stops
    private val scrollRunnable = object : Runnable {
        override fun run() {
            if (scrollX == currentX) {
                scrollType = ScrollType.IDLE
                onScrollChanged?.invoke(scrollType)
                mHandler.removeCallbacks(this)
                return
            }
            scrollType = ScrollType.FLING
            onScrollChanged?.invoke(scrollType)
            currentX = scrollX
            mHandler.postDelayed(this, 50)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                currentX = scrollX
                scrollType = ScrollType.TOUCH_SCROLL
                onScrollChanged?.invoke(scrollType)
                mHandler.removeCallbacks(scrollRunnable)
            }
            MotionEvent.ACTION_UP -> {
                mHandler.post(scrollRunnable)
            }
        }
        return super.onTouchEvent(ev)
    }

    enum class ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }
}
