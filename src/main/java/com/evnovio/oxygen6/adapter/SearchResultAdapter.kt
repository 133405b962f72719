/*
 * Lists music search results by title and artist/album, and highlights the row whose track equals
 * CoreService's current track. As a MusicUI it is told of playback changes, and it redraws only
 * when the current track differs from lastPlaying. Tapping a track that is not playing switches
 * CoreService to a new playing list and track, then redraws. Every tap then fills
 * PlayingActivity.showingList with the results, opens PlayingActivity and calls onMusicClick.
 */
package com.evnovio.oxygen6.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.PlayingActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.impl.MusicUI
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class SearchResultAdapter(dataList: ArrayList<Music>, private val onMusicClick: () -> Unit) :
		SimpleAdapter<Music>(R.layout.item_search_result, dataList), MusicUI {

	/**
	 * The track last drawn as playing. It is updated on both a tap and a service notice, so a
	 * notice about a track this adapter just started causes no second refresh.
	 */
	private var lastPlaying: Music? = null

	override fun playingStatusChanged(byUser: Boolean) {
		// Skips the refresh when the playing track is still the one this adapter last drew.
		if (lastPlaying == CoreService.instance?.currentPlaying) {
			return
		}
		lastPlaying = CoreService.instance?.currentPlaying
		notifyDataSetChanged()
	}

	override fun bindData(holder: SimpleHolder, position: Int, data: Music) {
		holder.itemView.findViewById<View>(R.id.div).visibility = if (position == 0) View.INVISIBLE
		else View.VISIBLE
		holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data.title
		holder.itemView.findViewById<TextView>(R.id.tvDesc).text = "${data.artist.name} - ${data.album.name}"
		holder.itemView.setOnClickListener {
			if (!isPlaying(position)) {
				// Playback continues over the whole music library, not just the search results
				CoreService.instance?.playingListMode = holder.itemView.context.getString(R.string.songs)
				CoreService.instance?.currentPlayingList?.clear()
				CoreService.instance?.currentPlayingList?.addAll(CoreService.instance?.musicList ?: arrayListOf())
				CoreService.instance?.currentPlaying = dataList[position]
				lastPlaying = dataList[position]
				notifyDataSetChanged()
			}
			// This runs even when the tapped track was already playing, so the player screen
			// always opens with the search results as its shown list.
			PlayingActivity.showingList.clear()
			PlayingActivity.showingList.addAll(dataList)
			holder.itemView.context.startActivity<PlayingActivity>()
			onMusicClick()
		}
		if (isPlaying(position)) {
			(holder.itemView.findViewById<TextView>(R.id.tvTitle))
					.textColor = ContextCompat.getColor(holder.itemView.context, R.color.colorAccent2)
		} else {
			holder.itemView.findViewById<TextView>(R.id.tvTitle)
					.textColor = ContextCompat.getColor(holder.itemView.context, R.color.t)
		}
	}

	/**
	 * With no CoreService instance this is false, since a list item is never null.
	 */
	private fun isPlaying(position: Int): Boolean {
		return dataList[position] == CoreService.instance?.currentPlaying
	}

}
