/*
 * Shows each album with its name, artist, song count and cover, and on tap loads that album's
 * songs from CoreService into InnerMusicListActivity's shared list before opening that activity.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.InnerMusicListActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Album
import kotlinx.android.synthetic.main.item_album.view.*
import org.jetbrains.anko.startActivity

/**
 * 专辑列表
 */
class AlbumsAdapter(dataList: ArrayList<Album>) : SimpleAdapter<Album>(R.layout.item_album, dataList) {

    override fun bindData(holder: SimpleHolder, position: Int, data: Album) {
        holder.itemView.div.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        holder.itemView.tvTitle.text = data.name
        holder.itemView.tvArtist.text = data.artist.name
        holder.itemView.tvSongsCount.text = holder.itemView.context.getString(R.string.fmt_songs_count, data.songsCount)
        // Cover art comes from the first song of this album; with no service or no matching song,
        // nothing is loaded.
        CoreService.instance?.musicList?.firstOrNull { it.album == data }?.loadArtInto(holder.itemView.imgAlbum)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The shared static list is cleared and refilled before startActivity, so the new
                // screen reads only this album's songs.
                InnerMusicListActivity.musicList.clear()
                CoreService.instance?.musicList?.forEach {
                    if (it.album == data)
                        InnerMusicListActivity.musicList.add(it)
                }
                holder.itemView.context.startActivity<InnerMusicListActivity>("title" to data.name, "playingListMode" to holder.itemView.context.getString(R.string.albums))
            }
        })
    }
}
