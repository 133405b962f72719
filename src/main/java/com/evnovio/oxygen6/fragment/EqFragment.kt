/*
 * Shows one editable row per equalizer band, built from the band labels in a string array resource
 * each time the view is created. The adapter reads the same eqList the fragment fills, and its
 * change callback is passed on to eqChangedListener, which the host assigns. Hosts that change
 * eqList themselves call notifyEQChanged to redraw the rows.
 */
package com.evnovio.oxygen6.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.adapter.EqAdapter
import com.evnovio.oxygen6.entity.Eq

class EqFragment : Fragment() {
    val eqList = ArrayList<Eq>()
    /**
     * The lambda reads eqChangedListener only when a change occurs, so a listener assigned after
     * construction still receives callbacks; with none set the call is skipped.
     */
    private val eqAdapter = EqAdapter(eqList) {
        eqChangedListener?.invoke()
    }
    var eqChangedListener: (() -> Unit)? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing first keeps the band count equal to the array length when the view is
        // recreated, instead of appending a second copy.
        eqList.clear()
        resources.getStringArray(R.array.eq_hz_array).forEach {
            eqList.add(Eq(it))
        }
        requireView().findViewById<RecyclerView>(R.id.rvContent).adapter = eqAdapter
    }

    fun notifyEQChanged() {
        eqAdapter.notifyDataSetChanged()
    }
}
