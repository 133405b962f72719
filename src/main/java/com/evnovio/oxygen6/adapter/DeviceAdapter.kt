/*
 * Shows each BLE device by its display name with a connect or disconnect button, and passes the
 * tapped row's device to the onOperate callback supplied by the owner.
 */
package com.evnovio.oxygen6.adapter

import android.view.View
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.SimpleHolder
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.extension.displayName
import com.polidea.rxandroidble.RxBleDevice
import kotlinx.android.synthetic.main.item_device.view.*

/**
 * 设备列表
 * @param onOperate 操作Closure
 */
class DeviceAdapter(devices: ArrayList<RxBleDevice>, val connected: Boolean,
                    val onOperate: (RxBleDevice) -> Unit) : SimpleAdapter<RxBleDevice>(R.layout.item_device, devices) {

    companion object {
        /**
         * Shared by every DeviceAdapter instance and keyed by MAC address string.
         */
        val rssiMap = HashMap<String, Int>()
    }

    override fun bindData(holder: SimpleHolder, position: Int, data: RxBleDevice) {
        holder.itemView.div.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        // 工厂测试版本显示MAC地址和信号强度
        if ("userProduction" == "factoryTest") {
            val rssi = rssiMap[data.macAddress]
            holder.itemView.tvDisplayName.text = "${data.name}\n${data.macAddress} rssi:${rssi}"
        } else
            holder.itemView.tvDisplayName.text = data.displayName()
        // connected is fixed for the whole adapter, so every row shows the same label. The button
        // only reports the device through onOperate and does not connect by itself.
        holder.itemView.tvOperate.setText(if (connected) R.string.disconnect else R.string.connect)
        holder.itemView.tvOperate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onOperate(data)
            }
        })
    }
}
