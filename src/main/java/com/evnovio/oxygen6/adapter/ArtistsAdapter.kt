/*
 * Lists artists with a letter header above the first artist of each group, and on tap loads that
 * artist's songs from CoreService into InnerMusicListActivity's shared list before opening it.
 * refreshData must run after dataList changes, because it rebuilds indexer, which bindData then
 * reads to decide which rows show a header and what the header says.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.InnerMusicListActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Artist
import com.evnovio.oxygen6.extension.extractPinyin
import kotlinx.android.synthetic.main.item_artist.view.*
import org.jetbrains.anko.startActivity

/**
 * 歌手列表
 */
class ArtistsAdapter(dataList: ArrayList<Artist>) : SimpleAdapter<Artist>(R.layout.item_artist, dataList) {

    /**
     * Maps each header label to the adapter position where its group starts, in the order the
     * labels are first found.
     */
    val indexer = LinkedHashMap<String, Int>()

    fun refreshData() {
        indexer.clear()

        var lastFirstChar = ""
        var atFirstNonNumeric = false
        // Names before the first one with a letter initial all fall under "#" at position 0, and
        // an empty extractPinyin result counts as "*". From the first letter on, each change of
        // upper-cased initial starts a group. For example, initials "1", "2", "a", "A", "b" give
        // {"#"=0, "A"=2, "B"=4}.
        dataList.forEachIndexed { i, item ->
            val firstChar = item.name.extractPinyin().firstOrNull()?.toString() ?: "*"
            if (firstChar.matches("[A-Za-z]".toRegex()) || atFirstNonNumeric) {
                atFirstNonNumeric = true
                if (firstChar.toUpperCase() != lastFirstChar) {
                    lastFirstChar = firstChar.toUpperCase()
                    indexer[lastFirstChar] = i
                }
            } else {
                if (lastFirstChar != "#") {
                    lastFirstChar = "#"
                    indexer[lastFirstChar] = 0
                }
            }
        }

        notifyDataSetChanged()
    }

    override fun bindData(holder: SimpleHolder, position: Int, data: Artist) {
        // Only positions that start a group show the header and its dividers; other rows show the
        // margin divider instead.
        if (!indexer.containsValue(position)) {
            holder.itemView.tvIndex.visibility = View.GONE
            holder.itemView.div.visibility = View.GONE
            holder.itemView.div2.visibility = View.GONE
            holder.itemView.divMargin.visibility = View.VISIBLE
        } else {
            holder.itemView.tvIndex.visibility = View.VISIBLE
            holder.itemView.div.visibility = if (position == 0) View.GONE else View.VISIBLE
            holder.itemView.div2.visibility = View.VISIBLE
            holder.itemView.divMargin.visibility = View.GONE

            // The label is found by scanning for the entry whose value is this position.
            indexer.forEach {
                if (it.value == position)
                    holder.itemView.tvIndex.text = it.key
            }
        }

        holder.itemView.tvName.text = data.name
        holder.itemView.tvSongsCount.text = holder.itemView.context.getString(R.string.fmt_songs_count, data.songsCount)
        holder.itemView.clicker.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                InnerMusicListActivity.musicList.clear()
                CoreService.instance?.musicList?.forEach {
                    if (it.artist == data)
                        InnerMusicListActivity.musicList.add(it)
                }
                holder.itemView.context.startActivity<InnerMusicListActivity>("title" to data.name, "playingListMode" to holder.itemView.context.getString(R.string.artists))
            }
        })
    }
}
