/*
 * Binds DeviceFile entries to rows of item_usb_folder, showing a folder icon for folders and the
 * entry number for other files, and passes each tapped entry to the itemClick callback.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.DeviceFile
import org.jetbrains.anko.find

class UsbFileAdapter(private val itemClick:(DeviceFile)->Unit) : SimpleAdapter<DeviceFile>(R.layout.item_usb_folder, ArrayList<DeviceFile>()) {
    override fun bindData(holder: SimpleHolder, position: Int, data: DeviceFile) {
        val div =  holder.itemView.find<View>(R.id.div)
        // The divider is hidden only on the first row, so separators appear between rows.
        div.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

        val imgFolder = holder.itemView.find<ImageView>(R.id.imgFolder)
        // The icon and index swap visibility, so each row shows exactly one of them; INVISIBLE
        // keeps the space, so titles stay aligned.
        imgFolder.visibility = if (data.isFolder) View.VISIBLE else View.INVISIBLE

        val tvIndex = holder.itemView.find<TextView>(R.id.tvIndex)
        tvIndex.visibility = if (data.isFolder) View.INVISIBLE else View.VISIBLE
        tvIndex.text = data.num.toString()

        val tvTitle = holder.itemView.find<TextView>(R.id.tvTitle)
        // A blank title, including one of only whitespace, is shown as NO NAME.
        tvTitle.text = data.title.let { if (it.isBlank()) "NO NAME" else it }
        // The listener is set on every bind, so a recycled view reports the entry it currently
        // shows.
        holder.itemView.setOnClickListener { itemClick.invoke(data) }
    }
}
