/*
 * Lists stored frequencies to one decimal place, with an add tile while fewer than 30 are stored.
 * onBindViewHolder maps adapter positions to list indices for bindData, which repeats the same
 * position test to show either the add icon or the frequency text.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import kotlinx.android.synthetic.main.item_fm.view.*

class FmAdapter(
        dataList: ArrayList<Double>,
        private val onItemClick: (Int) -> Unit
) : SimpleAdapter<Double>(R.layout.item_fm, dataList) {

    // While fewer than 30 frequencies are stored, position 0 is an extra "add" item
    override fun getItemCount(): Int {
        return super.getItemCount() + if (dataList.size < 30) 1 else 0
    }

    override fun onBindViewHolder(holder: SimpleHolder, position: Int) {
        if (position != 0 || dataList.size >= 30) {
            // With 5 stored, position 3 binds dataList[2]; at 30 or more the offset is zero.
            val pos = position - if (dataList.size < 30) 1 else 0
            bindData(holder, position, dataList[pos])
        } else {
            bindData(holder, position, -1.0)
        }
    }

    override fun bindData(holder: SimpleHolder, position: Int, data: Double) {
        if (position != 0 || dataList.size >= 30) {
            holder.itemView.imgAdd.visibility = View.INVISIBLE
            holder.itemView.tvFrequency.visibility = View.VISIBLE
            holder.itemView.tvFrequency.text = "%.1f".format(data)
        } else {
            holder.itemView.imgAdd.visibility = View.VISIBLE
            holder.itemView.tvFrequency.visibility = View.INVISIBLE
        }
        // Passes the adapter position, which includes the add tile's slot when it is present.
        holder.itemView.setOnClickListener { onItemClick(position) }
    }
}
