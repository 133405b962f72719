/*
 * Shows a music list in a recycler view, with an app bar titled by the list mode. The list lives
 * in a companion object shared by all instances. It is filled from the service's current playing
 * list only when it is empty, and cleared when the activity is destroyed. The adapter is
 * registered with the service as a music UI from onResume until onPause.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evnovio.oxygen6.CoreService.Companion.instance
import com.evnovio.oxygen6.adapter.PlayingAdapter
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.fragment.AppbarFragment
import kotlinx.android.synthetic.main.activity_srl_player.*

class PlayingActivity : AppCompatActivity() {

    companion object {
        /**
         * A caller can fill this before starting the activity; a non-empty list is shown as is.
         */
        val showingList = ArrayList<Music>()
    }

    // Uses the intent extra when it is present and non-empty, else the service's mode, else the
    // playing string.
    private val playingListMode by lazy {
        if (intent.getStringExtra("playingListMode").isNullOrEmpty())
            instance?.playingListMode ?: getString(R.string.playing)
        else
            intent.getStringExtra("playingListMode")
    }
    /**
     * init [showingList] then create an adapter;
     * otherwise ,
     * just create an adapter for shown for [showingList]
     */
    private val playerAdapter by lazy {
        // Filling only when empty keeps a list supplied in advance; with no service the list stays
        // empty.
        if (showingList.isEmpty()) showingList.addAll(instance?.currentPlayingList
                ?: ArrayList<Music>())
        PlayingAdapter(showingList, playingListMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_srl_player)
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setTitle(playingListMode)

        // For example, a mode equal to the artists string shows the current track's artist; modes
        // other than artists or albums get null.
        playerAdapter.showingInfo = when {
            playingListMode == getString(R.string.artists) -> instance?.currentPlaying?.artist
            playingListMode == getString(R.string.albums) -> instance?.currentPlaying?.album
            else -> null
        }

        rvContent.adapter = playerAdapter
        playerAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        instance?.addMusicUI(playerAdapter)
    }

    override fun onPause() {
        super.onPause()
        instance?.removeMusicUI(playerAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing makes the next instance load the service's list again.
        showingList.clear()
    }
}
