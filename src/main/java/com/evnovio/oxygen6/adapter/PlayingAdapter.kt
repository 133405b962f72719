/*
 * A RecyclerView adapter that shows one header row followed by one row per song in dataList, and
 * follows playback through the MusicUI callback. Adapter position 0 is the header (view type 123),
 * with a spinning cover and details of showingInfo; position p ≥ 1 shows dataList[p - 1].
 * playingStatusChanged compares CoreService's current song and playing flag with cached copies,
 * rebinding rows when the song changes and starting or stopping the spin when the play state
 * changes. Tapping a song that isn't current loads dataList into CoreService as the playing list
 * and makes that song current.
 */
package com.evnovio.oxygen6.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.evnovio.kutil.inflate
import com.evnovio.kutil.load
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Album
import com.evnovio.oxygen6.entity.Artist
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.extension.asTimer
import com.evnovio.oxygen6.impl.MusicUI
import com.makeramen.roundedimageview.RoundedImageView

class PlayingAdapter(val dataList: ArrayList<Music>, private val playingListMode: String) : RecyclerView.Adapter<SimpleHolder>(), MusicUI {
    /**
     * Set only when position 0 is bound, so until then playingStatusChanged cannot touch the
     * header views.
     */
    private var headerHolder: SimpleHolder? = null
    private var lastPlayingMusic: Music? = null
    /**
     * Starts null, so the first playingStatusChanged with a live CoreService always counts as a
     * change and applies the spin state.
     */
    private var lastPlaying: Boolean? = null
    /**
     * One shared animation turns the spinner a full 360° around its centre every 40000 ms (40 s),
     * linearly and without end.
     */
    private val playingAnim by lazy {
        RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 40000
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    /**
     * An Artist or Album switches the header to that item's details; any other value shows the
     * current song. Only read during binding, so a change needs a rebind to appear.
     */
    var showingInfo: Any? = null

    /**
     * Both checks use the cached values, so repeated calls without a real change do no work.
     */
    override fun playingStatusChanged(byUser: Boolean) {
        if (lastPlayingMusic != CoreService.instance?.currentPlaying) {
            lastPlayingMusic = CoreService.instance?.currentPlaying
            headerHolder?.itemView?.findViewById<RoundedImageView>(R.id.imgCoverSpinner)?.load(lastPlayingMusic?.coverUri)
            // Rebinds every row so the playing highlight moves to the new song.
            notifyDataSetChanged()
        } // the nowPlaying changed
        if (lastPlaying != CoreService.instance?.isPlaying()) {
            lastPlaying = CoreService.instance?.isPlaying()
            if (lastPlaying == true)
                headerHolder?.itemView?.findViewById<FrameLayout>(R.id.viewSpinner)?.startAnimation(playingAnim)
            else {
                // Cancel stops the rotation and reset clears its progress, so the next start
                // begins from 0°.
                playingAnim.cancel()
                playingAnim.reset()
            }
        }
    }

    /**
     * The extra item is the header, so an empty dataList still gives 1 item.
     */
    override fun getItemCount() = dataList.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        123 -> SimpleHolder(parent.inflate(R.layout.header_playing))
        else -> SimpleHolder(parent.inflate(R.layout.item_songs))
    }

    override fun onBindViewHolder(holder: SimpleHolder, position: Int) {
        if (position == 0) {
            headerHolder = holder
            // Rebinding the header, as after recycling, restarts the spin if playback was last
            // seen running.
            if (lastPlaying == true)
                holder.itemView.findViewById<FrameLayout>(R.id.viewSpinner).startAnimation(playingAnim)
            holder.itemView.findViewById<RoundedImageView>(R.id.imgCoverSpinner).load(lastPlayingMusic?.coverUri)
            when (showingInfo) {
                is Artist -> {
                    holder.itemView.findViewById<TextView>(R.id.tvInfoTitle).text = (showingInfo as Artist).name
                    holder.itemView.findViewById<TextView>(R.id.tvInfoDesc).text =
                            holder.itemView.context.getString(R.string.fmt_songs_count2, (showingInfo as Artist).songsCount)
                    holder.itemView.findViewById<ImageView>(R.id.imgCover).setImageResource(R.mipmap.ic_artist)
                }
                is Album -> {
                    holder.itemView.findViewById<TextView>(R.id.tvInfoTitle).text = (showingInfo as Album).name
                    holder.itemView.findViewById<TextView>(R.id.tvInfoDesc).text =
                            holder.itemView.context.getString(R.string.fmt_songs_count2, (showingInfo as Album).songsCount)
                    // The album cover comes from the first song in CoreService's musicList with an
                    // equal album; if none matches, imgCover is left as it was.
                    CoreService.instance?.musicList?.firstOrNull { it.album == showingInfo }?.let {
                        it.loadArtInto(holder.itemView.findViewById(R.id.imgCover))
                    }
                }
                else -> {
                    holder.itemView.findViewById<TextView>(R.id.tvInfoTitle).text = CoreService.instance?.currentPlaying?.title ?: ""
                    holder.itemView.findViewById<TextView>(R.id.tvInfoDesc).text = CoreService.instance?.currentPlaying?.artist?.name ?: ""
                    val album = CoreService.instance?.currentPlaying?.album
                    CoreService.instance?.musicList?.firstOrNull { it.album == album }?.let {
                        it.loadArtInto(holder.itemView.findViewById(R.id.imgCover))
                    }
                }
            }
        } else {
            // The divider is hidden on the first song row (position 1) only.
            holder.itemView.findViewById<View>(R.id.div).visibility = if (position == 1) View.INVISIBLE else View.VISIBLE
            // The shown number equals the adapter position, so dataList[0] shows "1".
            holder.itemView.findViewById<TextView>(R.id.tvIndex).text = position.toString()
            if (isPlaying(position - 1)) {
                holder.itemView.findViewById<TextView>(R.id.tvIndex).visibility = View.INVISIBLE
                holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorAccent2))
            } else {
                holder.itemView.findViewById<TextView>(R.id.tvIndex).visibility = View.VISIBLE
                holder.itemView.findViewById<LottieAnimationView>(R.id.lottiePlaying).visibility = View.INVISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.t))
            }
            val music = dataList[position - 1]
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = music.title
            holder.itemView.findViewById<TextView>(R.id.tvDesc).text = "${music.artist.name} - ${music.album.name}"
            holder.itemView.findViewById<TextView>(R.id.tvDuration).text = music.duration.asTimer()

            // The listener keeps the position it was bound with; notifyDataSetChanged rebinds all
            // rows, so a row's listener is replaced after a tap.
            holder.itemView.setOnClickListener {
                if (!isPlaying(position - 1)) {
                    CoreService.instance?.playingListMode = playingListMode
                    // Mode first, then the list is replaced, then the current song is set, so
                    // CoreService has the new list before its current song changes.
                    CoreService.instance?.currentPlayingList?.clear()
                    CoreService.instance?.currentPlayingList?.addAll(dataList)
                    CoreService.instance?.currentPlaying = dataList[position - 1]
                    // Caching the tapped song means a later playingStatusChanged sees no song
                    // change; the header cover is reloaded instead by the rebind below.
                    lastPlayingMusic = dataList[position - 1]
                    this.notifyDataSetChanged()
                }
            }

        }
    }

    /**
     * Takes a dataList index, not an adapter position, so callers pass position - 1.
     */
    private fun isPlaying(position: Int) = dataList[position] == CoreService.instance?.currentPlaying

    /**
     * Song rows keep the base adapter's default view type, so onCreateViewHolder inflates them as
     * item_songs.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> 123
        else -> super.getItemViewType(position)
    }
}
