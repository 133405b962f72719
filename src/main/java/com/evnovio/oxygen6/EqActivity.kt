/*
 * Shows and edits the connected device's equalizer through a preset profile list, a band editor
 * fragment and a volume bar. When a device is operating, it first reads the EQ state and then the
 * volume over DeviceManager. Picking a profile or changing a band sends a command, and the reply
 * is passed back through showEq. The screen therefore shows the device's answer rather than the
 * local edit.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.SeekBar
import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt
import com.evnovio.oxygen6.adapter.ProfileAdapter
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.SLAVE_GET_EQ
import com.evnovio.oxygen6.ble.SLAVE_GET_VOL
import com.evnovio.oxygen6.ble.SLAVE_SET_EQ
import com.evnovio.oxygen6.ble.SLAVE_SET_EQ_MODE
import com.evnovio.oxygen6.ble.SLAVE_SET_VOL
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.entity.Profile
import com.evnovio.oxygen6.extension.subArray
import com.evnovio.oxygen6.fragment.EqFragment
import com.evnovio.oxygen6.widget.BleDisconnectListener
import kotlinx.android.synthetic.main.activity_eq.*
import java.util.Arrays

class EqActivity : AppCompatActivity() {
    /**
     * The display order differs from the resource numbering, while the last argument runs 0 to 4
     * in list position order.
     */
    private val profiles: ArrayList<Profile> by lazy {
        arrayListOf(
                Profile(R.mipmap.ic_eq_4, R.mipmap.ic_eq_4_selected, getString(R.string.eq_4), 0),
                Profile(R.mipmap.ic_eq_0, R.mipmap.ic_eq_0_selected, getString(R.string.eq_0), 1),
                Profile(R.mipmap.ic_eq_1, R.mipmap.ic_eq_1_selected, getString(R.string.eq_1), 2),
                Profile(R.mipmap.ic_eq_3, R.mipmap.ic_eq_3_selected, getString(R.string.eq_3), 3),
                Profile(R.mipmap.ic_eq_2, R.mipmap.ic_eq_2_selected, getString(R.string.eq_2), 4)
        )
    }

    private val profileAdapter: ProfileAdapter by lazy {
        // Each callback from the adapter sends its current selection to the device through
        // sendEqModeData.
        ProfileAdapter(profiles) { sendEqModeData() }
    }

    private val bleListener: BleDisconnectListener by lazy {
        BleDisconnectListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eq)
        rvProfiles.adapter = profileAdapter
        // With no operating device nothing is fetched, and band edits are never sent because the
        // fragment gets no change listener.
        if (DeviceManager.operatingDevices.isNotEmpty()) {
            viewFetching.visibility = View.VISIBLE
            val fragment = supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment
            fragment.eqChangedListener = {
                sendEqData()
            }
            // The volume request is issued inside the EQ reply callback, so the two reads run one
            // after the other instead of overlapping.
            DeviceManager.writeAndRead(assembleData(SLAVE_GET_EQ)) {
                showEq(it)
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_VOL)) {
                    val cmd = it.disassembleCMD()
                    if (cmd == SLAVE_GET_VOL) {
                        // Only a reply carrying code 1028 moves the bar, and if no int can be read
                        // from it the bar falls back to 100.
                        sbVolume.progress = it.disassembleInt() ?: 100
                    }
                }
            }
        }
        sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvVolume.text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Volume is sent only when the drag ends, not on every step. toByte keeps the low 8
            // bits, so a progress above 127 goes out as a negative byte.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                DeviceManager.write(assembleData(SLAVE_SET_VOL, sbVolume.progress.toByte()))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so the listener is attached only while this screen
        // is resumed.
        DeviceManager.addConnectionListener(bleListener)
    }

    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }

    internal fun showEq(data: ByteArray) {
        log(Arrays.toString(data))
        val cmd = data.disassembleCMD()
        // Replies to the read, the band write and the mode write share one layout. Any other code
        // is ignored, which leaves the fetching overlay visible.
        if (cmd == SLAVE_GET_EQ || cmd == SLAVE_SET_EQ || cmd == SLAVE_SET_EQ_MODE) {
            viewFetching.visibility = View.GONE
            // Byte 5 of the reply holds the selected profile index.
            profileAdapter.selection = data[5].toUInt()
            profileAdapter.notifyDataSetChanged()
            var i = 0
            // Each byte from subArray(6, 5) goes into eqList in order from index 0, so eqList
            // needs at least as many entries as that slice has bytes.
            data.subArray(6, 5).forEach {
                (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).eqList[i++].value = it.toInt()
            }
            (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).notifyEQChanged()
        }
    }

    internal fun sendEqModeData() {
        // The selected index is sent as a single byte after code 1038, and the device's reply is
        // redrawn by showEq.
        DeviceManager.writeAndRead(assembleData(SLAVE_SET_EQ_MODE, profileAdapter.selection.toByte())) {
            showEq(it)
        }
    }

    private fun sendEqData() {
        // Builds one byte per band in eqList order. Values are cut to their low 8 bits, so 200
        // becomes -56.
        val settings = (supportFragmentManager.findFragmentById(R.id.eqFragment) as EqFragment).eqList.run {
            ByteArray(size) { this[it].value.toByte() }
        }
        // A zero byte precedes the bands, so three bands 3, -2, 0 become the payload 0, 3, -2, 0.
        val payload = byteArrayOf(0x00, *settings)
        DeviceManager.writeAndRead(assembleData(SLAVE_SET_EQ, *payload)) {
            showEq(it)
        }
    }
}
