/*
 * Binds a list of Profile entries to item views, showing each entry's name and an image chosen by
 * whether its position matches selection. Tapping an image stores that position and then passes
 * the tapped profile to selectionChanged.
 */
package com.evnovio.oxygen6.adapter

import android.widget.ImageView
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Profile
import org.jetbrains.anko.imageResource

class ProfileAdapter(dataList: ArrayList<Profile>, private val selectionChanged: (Profile) -> Unit) :
		SimpleAdapter<Profile>(R.layout.item_profile, dataList) {

	/**
	 * -1 means no row is selected, so every row shows its unselected image. Setting the same value
	 * again skips the full refresh.
	 */
	var selection: Int = -1
		set(value) {
			if (field == value) {
				return
			}
			field = value
			notifyDataSetChanged()
		}

	override fun bindData(holder: SimpleHolder, position: Int, data: Profile) {
		if (position == selection) {
			holder.itemView.findViewById<ImageView>(R.id.imgProfile).imageResource = data.imgResSelected
		} else {
			holder.itemView.findViewById<ImageView>(R.id.imgProfile).imageResource = data.imgRes
		}
		holder.itemView.findViewById<TextView>(R.id.tvProfile).text = data.name
		holder.itemView.findViewById<ImageView>(R.id.imgProfile).setOnClickListener {
			selection = position
			selectionChanged(data)
		}
	}

}
