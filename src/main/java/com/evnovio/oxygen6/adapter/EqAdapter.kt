/*
 * Binds each Eq band to a seek bar and a dB label, writes drags straight back into the band's
 * value, and calls onEqChanged once a drag ends.
 */
package com.evnovio.oxygen6.adapter

import android.widget.SeekBar
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.entity.Eq
import kotlinx.android.synthetic.main.item_eq_controller.view.*
import java.text.DecimalFormat

/**
 * EQ列表
 * @param onEqChanged EQ改变Closure
 */
class EqAdapter(dataList: ArrayList<Eq>, val onEqChanged: () -> Unit) : SimpleAdapter<Eq>(R.layout.item_eq_controller, dataList) {

    val df = DecimalFormat("+#;-#")

    override fun bindData(holder: SimpleHolder, position: Int, data: Eq) {
        // A value of 50 maps to 0 dB, and 100 steps span 12 dB. For example, 75 gives 3.0, shown
        // as "+3dB", because the pattern prints no decimals.
        holder.itemView.tvDb.text = df.format((data.value - 50) / 100f * 12) + "dB"
        holder.itemView.sb.progress = data.value
        holder.itemView.tvFrequency.text = data.frequency
        holder.itemView.sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                data.value = holder.itemView.sb.progress
                holder.itemView.tvDb.text = df.format((data.value - 50) / 100f * 12) + "dB"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Fires only when the touch is released, so the owner sees the final value rather
                // than every step.
                onEqChanged()
            }
        })
    }
}
