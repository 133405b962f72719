/*
 * Lists CoreService's songs in a RecyclerView built in code rather than inflated. The adapter is
 * registered with CoreService as a MusicUI when the view is created and removed in onDestroy, so
 * the service can push changes to the list.
 */
package com.evnovio.oxygen6.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.adapter.SongsAdapter
import com.evnovio.oxygen6.entity.Music

class SongsFragment : Fragment() {
    /**
     * Built on first access from onCreateView with the fragment's context, then the same view
     * instance is returned every time.
     */
    private val rvContent by lazy {
        RecyclerView(context!!).apply {
            layoutManager = LinearLayoutManager(context)
        }
    }
    /**
     * Read once when the fragment is constructed; if there is no service then, the adapter gets a
     * new empty list that is not linked to the service.
     */
    private val musicList = CoreService.instance?.musicList ?: ArrayList<Music>()
    private val songsAdapter by lazy {
        // Lazy because getString needs the fragment attached, which is not yet the case while
        // fields are initialised.
        SongsAdapter(musicList,getString(R.string.songs))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return rvContent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvContent.adapter = songsAdapter
        CoreService.instance?.addMusicUI(songsAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreService.instance?.removeMusicUI(songsAdapter)
    }
}
