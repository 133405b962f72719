/*
 * Drives an index strip where notifyDataChanged inflates one TextView per string, and touches map
 * the finger's y position to a row, report that row's string and highlight it. Callers move the
 * highlight through selectAt, which is ignored while a finger is down so it cannot fight the
 * touch.
 */
package com.evnovio.oxygen6.widget

import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evnovio.kutil.inflate
import com.evnovio.oxygen6.R

class IndexBinder(val lnIndexer: LinearLayout,
                  val dataList: List<String>,
                  val indexTouched: (index: String)-> Unit) {
    /**
     * True from any touch event until ACTION_UP or ACTION_CANCEL arrives.
     */
    private var isInTouch = false
    private var selection = -1

    init {
        lnIndexer.setOnTouchListener {
            _, event ->
            isInTouch = (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL)
            val y = event.y
            // A strip with no rows yet has nothing to touch.
            val child = lnIndexer.getChildAt(0) ?: return@setOnTouchListener false
            if (y in 0f..lnIndexer.height.toFloat()) {
                // Rows are taken as equal height, so y divided by the first row's height gives the
                // row; y 130 with 40-pixel rows gives row 3, clamped to the last entry.
                var position = (y / child.height).toInt()
                if (position >= dataList.size) {
                    position = dataList.size - 1
                }
                val s = dataList[position]
                indexTouched(s)
                setSelection(position)
                true
            } else { false }
        }
    }

    private fun setSelection(value: Int) {
        // Skips redrawing an unchanged row; -1 means nothing has been highlighted yet.
        if (selection == value) { return }
        if (selection != -1) {
            (lnIndexer.getChildAt(selection) as? TextView)?.setBackgroundResource(android.R.color.transparent)
            (lnIndexer.getChildAt(selection) as? TextView)?.setTextColor(ContextCompat.getColor(lnIndexer.context, R.color.t1))
        }
        selection = value
        (lnIndexer.getChildAt(selection) as? TextView)?.setBackgroundResource(R.drawable.bg_indexer)
        (lnIndexer.getChildAt(selection) as? TextView)?.setTextColor(ContextCompat.getColor(lnIndexer.context, R.color.colorPrimary))
    }

    fun selectAt(selection: Int) {
        if (isInTouch) { return }
        setSelection(selection)
    }
    fun notifyDataChanged() {
        for (item in dataList) {
            val child = (lnIndexer.inflate(R.layout.item_indexer) as? TextView)
            child?.text = item
            lnIndexer.addView(child)
        }
        setSelection(0)
    }
}
