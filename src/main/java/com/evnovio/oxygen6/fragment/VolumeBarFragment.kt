/*
 * Volume slider that writes the chosen level to the connected device on release and can query the
 * device's current level. lastVolume lives in the companion object, so every instance shares it
 * and it survives recreation. A value learned once is restored in onResume and stops further
 * automatic queries, while -1 means no level is known yet. autoFetch lets the host turn off that
 * first query.
 */
package com.evnovio.oxygen6.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.SLAVE_GET_VOL
import com.evnovio.oxygen6.ble.SLAVE_SET_VOL
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.polidea.rxandroidble.RxBleClient

class VolumeBarFragment : Fragment() {
    companion object {
        /**
         * Created once on the first view creation and shared by all instances.
         */
        private var bleClient: RxBleClient? = null
        /**
         * -1 marks no level known yet and triggers fetchVolume in onResume when autoFetch is on.
         */
        private var lastVolume = -1
    }

    var autoFetch = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_volume_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (bleClient == null)
            bleClient = RxBleClient.create(context!!)
        requireView().findViewById<SeekBar>(R.id.sbVolume)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for programmatic changes as well, so the label also follows the values set
                // in onResume and fetchVolume.
                requireView().findViewById<TextView>(R.id.tvVolume).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Sent once per drag, on release. toByte keeps only the low 8 bits, so for example
                // a progress of 200 is sent as the byte 0xC8.
                lastVolume = requireView().findViewById<SeekBar>(R.id.sbVolume).progress
                // set volume command
                DeviceManager.write(assembleData(SLAVE_SET_VOL, lastVolume.toByte()))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<SeekBar>(R.id.sbVolume)?.progress = lastVolume
        // Queries only when allowed and no level is cached.
        if (autoFetch && lastVolume == -1)
            fetchVolume()
    }

    fun fetchVolume() {
        // query volume command; the reply carries the same command id
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_VOL)) {
            // Replies to other commands are ignored.
            if (it.disassembleCMD() != SLAVE_GET_VOL) return@writeAndRead
            // The reply may arrive after the fragment is detached, when requireView would throw.
            if (!isAdded) return@writeAndRead
            // When disassembleInt yields null, 100 is cached and shown instead.
            lastVolume = it.disassembleInt() ?: 100
            requireView().findViewById<SeekBar>(R.id.sbVolume)?.progress = lastVolume
        }
    }
}
