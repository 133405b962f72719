/*
 * Turns a list into RecyclerView rows. Each new holder gets a fresh, unattached inflation of
 * layoutRes, and each bound position passes its item to the subclass's bindData. SimpleHolder only
 * carries the row view, so bindData has to find the row's child views itself.
 */
package com.evnovio.kutil.widget

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.evnovio.kutil.inflate

/**
 * A RecyclerView adapter over dataList: one row of layoutRes per item, filled by bindData.
 */
abstract class SimpleAdapter<T>(private val layoutRes: Int, val dataList: ArrayList<T>) :
        RecyclerView.Adapter<SimpleHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleHolder =
            SimpleHolder(parent.inflate(layoutRes))

    /**
     * The count comes from dataList as it is now, so whoever changes the list must notify the
     * adapter for the rows to follow.
     */
    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: SimpleHolder, position: Int) {
        bindData(holder, position, dataList[position])
    }

    abstract fun bindData(holder: SimpleHolder, position: Int, data: T)
}

class SimpleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
