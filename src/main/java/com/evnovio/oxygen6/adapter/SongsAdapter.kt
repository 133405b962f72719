/*
 * Shows a numbered list of tracks with title, artist/album and duration. The row whose track
 * equals CoreService's current one gets an animation and an accent color in place of its number.
 * As a MusicUI it redraws only when the current track changes from lastPlaying. Tapping a row that
 * is not playing makes this list the service's playing list under the playingListMode given at
 * construction, starts the tapped track and redraws. Each tap then opens PlayingActivity with this
 * list as showingList and the mode as an extra.
 */
package com.evnovio.oxygen6.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.PlayingActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.extension.asTimer
import com.evnovio.oxygen6.impl.MusicUI
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class SongsAdapter(musicList: ArrayList<Music>, private val playingListMode: String) :
		SimpleAdapter<Music>(R.layout.item_songs, musicList), MusicUI {

	/**
	 * The track last drawn as playing, so a service notice for the track a tap just started does
	 * not redraw twice.
	 */
	private var lastPlaying: Music? = null

	override fun playingStatusChanged(byUser: Boolean) {
		if (lastPlaying == CoreService.instance?.currentPlaying) {
			return
		}
		lastPlaying = CoreService.instance?.currentPlaying
		notifyDataSetChanged()
	}

	override fun bindData(holder: SimpleHolder, position: Int, data: Music) {
		holder.itemView.findViewById<View>(R.id.div).visibility = if (position == 0) View.INVISIBLE
		else View.VISIBLE
		// Numbering is one-based: position 0 shows "1".
		holder.itemView.findViewById<TextView>(R.id.tvIndex).text = (position + 1).toString()
		// The index is made invisible rather than gone, so its space stays and the animation shows
		// there instead.
		if (isPlaying(position)) {
			holder.itemView.findViewById<TextView>(R.id.tvIndex).visibility = View.INVISIBLE
			holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying)
					.visibility = View.VISIBLE
			holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying).playAnimation()
			holder.itemView.findViewById<TextView>(R.id.tvTitle)
					.textColor = ContextCompat.getColor(holder.itemView.context, R.color.colorAccent2)
		} else {
			holder.itemView.findViewById<TextView>(R.id.tvIndex).visibility = View.VISIBLE
			holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying)
					.visibility = View.INVISIBLE
			// A view rebound from a playing row may still be animating, so the animation is
			// cancelled and not only hidden.
			holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying).cancelAnimation()
			holder.itemView.findViewById<TextView>(R.id.tvTitle)
					.textColor = ContextCompat.getColor(holder.itemView.context, R.color.t)
		}
		holder.itemView.findViewById<TextView>(R.id.tvTitle).text = data.title
		holder.itemView.findViewById<TextView>(R.id.tvDesc).text = "${data.artist.name} - ${data.album.name}"
		holder.itemView.findViewById<TextView>(R.id.tvDuration).text = data.duration.asTimer()
		holder.itemView.setOnClickListener {
			if (!isPlaying(position)) {
				// The service's playing list becomes this adapter's whole list, with the tapped
				// item as the current track.
				CoreService.instance?.playingListMode = playingListMode
				CoreService.instance?.currentPlayingList?.clear()
				CoreService.instance?.currentPlayingList?.addAll(dataList)
				CoreService.instance?.currentPlaying = dataList[position]
				lastPlaying = dataList[position]
				notifyDataSetChanged()
			}
			PlayingActivity.showingList.clear()
			PlayingActivity.showingList.addAll(dataList)
			// The mode is also sent to PlayingActivity as the "playingListMode" extra, which the
			// search adapter does not do.
			holder.itemView.context.startActivity<PlayingActivity>("playingListMode" to playingListMode)
		}
	}

	private fun isPlaying(position: Int): Boolean {
		return dataList[position] == CoreService.instance?.currentPlaying
	}

}
