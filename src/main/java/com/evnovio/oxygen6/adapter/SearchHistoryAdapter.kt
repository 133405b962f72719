/*
 * Shows saved search strings as rows, sending a row tap to itemClick and a delete-icon tap to
 * deleteClick.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R

class SearchHistoryAdapter(dataList: ArrayList<String>, private val itemClick: (String) -> Unit,
                           private val deleteClick: (String) -> Unit) :
		SimpleAdapter<String>(R.layout.item_search_history, dataList) {

	override fun bindData(holder: SimpleHolder, position: Int, data: String) {
		// The divider is hidden only on the first row, so no line appears above the top entry.
		holder.itemView.findViewById<View>(R.id.div).visibility = if (position == 0) View.INVISIBLE
		else View.VISIBLE
		holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data
		holder.itemView.setOnClickListener {
			itemClick(data)
		}
		holder.itemView.findViewById<ImageView>(R.id.imgDelete).setOnClickListener {
			deleteClick(data)
			// The entry is not removed here; rebinding shows whatever deleteClick did to the list.
			notifyDataSetChanged()
		}
	}

}
