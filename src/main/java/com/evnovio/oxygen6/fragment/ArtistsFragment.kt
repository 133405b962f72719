/*
 * Shows the artist list with a side letter index. On each view creation it attaches the adapter
 * and calls refreshData, then copies the adapter's indexer keys in order into indexerList and
 * binds them to the index bar. Tapping a key scrolls to the position stored for it, and scrolling
 * selects the key whose stored position equals the first visible item. The adapter and lists
 * belong to the fragment object, so they outlive a recreated view.
 */
package com.evnovio.oxygen6.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.adapter.ArtistsAdapter
import com.evnovio.oxygen6.entity.Artist
import com.evnovio.oxygen6.widget.IndexBinder

class ArtistsFragment : Fragment() {

    private val artistList: ArrayList<Artist> = CoreService.instance?.artistList ?: ArrayList()

    private val artistAdapter = ArtistsAdapter(artistList)

    private val indexerList = ArrayList<String>()

    /**
     * Bound to the index bar of each new view in onViewCreated, so a recreated view gets its own.
     */
    private lateinit var indexBinder: IndexBinder

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_artists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<RecyclerView>(R.id.rvContent).adapter =
            artistAdapter
        artistAdapter.refreshData()

        // Cleared first so that a recreated view does not append the same keys a second time.
        indexerList.clear()
        artistAdapter.indexer.forEach {
            indexerList.add(it.key)
        }
        // A key with no entry in the indexer scrolls to position 0.
        indexBinder = IndexBinder(view.findViewById<LinearLayout>(R.id.lnIndexer), indexerList) { indexer ->
            view.findViewById<RecyclerView>(R.id.rvContent)
                .scrollToPosition(artistAdapter.indexer[indexer] ?: 0)
        }
        indexBinder.notifyDataChanged()

        view.findViewById<RecyclerView>(R.id.rvContent)
            .addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                // Captured once when the listener is created; the cast throws if the layout does
                // not give rvContent a LinearLayoutManager.
                val lm =
                    view.findViewById<RecyclerView>(R.id.rvContent).layoutManager as LinearLayoutManager

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val first = lm.findFirstVisibleItemPosition()
                    // Only an exact match selects a key, so inside a group the previous selection
                    // stays. For example, with indexer {A=0, B=5}, a first visible item of 5 calls
                    // selectAt(1), while 3 makes no call.
                    artistAdapter.indexer.forEach {
                        if (it.value == first) {
                            indexBinder.selectAt(artistAdapter.indexer.keys.indexOf(it.key))
                        }
                    }
                }
            })
    }
}
