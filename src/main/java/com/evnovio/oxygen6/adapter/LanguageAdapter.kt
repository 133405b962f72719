/*
 * Lists language names with a single-choice marker: a tap stores the row in selection, whose
 * setter redraws every row so only the chosen one shows the marker, then reports it through
 * selectionChanged.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import kotlinx.android.synthetic.main.item_language.view.*

class LanguageAdapter(dataList: ArrayList<String>, private val selectionChanged: (Int) -> Unit) : SimpleAdapter<String>(R.layout.item_language, dataList) {

    override fun bindData(holder: SimpleHolder, position: Int, data: String) {
        holder.itemView.tvTitle.text = data
        holder.itemView.imgSelection.visibility = if (selection == position) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            selection = position
            selectionChanged(selection)
        }
    }

    // -1 means nothing is chosen; setting the same value again skips the redraw.
    var selection: Int = -1
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }
}
