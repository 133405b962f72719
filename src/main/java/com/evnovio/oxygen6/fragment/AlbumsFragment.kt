/*
 * Shows the album list in a vertical RecyclerView built in code rather than inflated. The list is
 * read from CoreService.instance when the fragment object is constructed, or is a new empty list
 * if there is no instance. The adapter wraps that list and is attached in onViewCreated.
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
import com.evnovio.oxygen6.adapter.AlbumsAdapter
import com.evnovio.oxygen6.entity.Album

class AlbumsFragment : Fragment() {
    /**
     * Lazy, so it is built on first access from onCreateView and then kept; context!! needs the
     * fragment to be attached at that moment.
     */
    val rvContent by lazy {
        RecyclerView(context!!).apply {
            layoutManager = LinearLayoutManager(context)
        }
    }


    /**
     * Read once at construction, so a later change to CoreService.instance is not picked up by
     * this fragment.
     */
    private val albumList: ArrayList<Album> = CoreService.instance?.albumList ?: ArrayList()


    private val albumsAdapter = AlbumsAdapter(albumList)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return rvContent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvContent.adapter = albumsAdapter

    }
}
