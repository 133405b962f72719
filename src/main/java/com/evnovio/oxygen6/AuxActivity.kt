/*
 * Shows an on/off switch for the AUX mode of connected devices and keeps it in step with device
 * replies. When created with at least one operating device, it hides the switch behind a progress
 * indicator, registers for indications and writes command 258 with mode 6. The matching indication
 * confirms the mode, records it on CoreService and queries 4097, whose reply sets the switch and
 * reveals it. Tapping the switch flips the state and writes the command for it.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.IndicateListener
import com.evnovio.oxygen6.ble.MODULE_ID_LINE_IN
import com.evnovio.oxygen6.ble.SLAVE_GET_MUTE_STATE
import com.evnovio.oxygen6.ble.SLAVE_MUTE
import com.evnovio.oxygen6.ble.SLAVE_SELECT_MODE
import com.evnovio.oxygen6.ble.SLAVE_UN_MUTE
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.fragment.AppbarFragment
import kotlinx.android.synthetic.main.activity_aux.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity

class AuxActivity : AppCompatActivity(), IndicateListener {
    /**
     * Starts true, so a first status reply meaning on changes nothing and writes nothing, while
     * one meaning off updates the image and writes 1031.
     */
    private var auxOn = true

    /**
     * The early return keeps an unchanged value from resending a command; each real change writes
     * 1032 for on or 1031 for off.
     */
    private fun setAuxOn(value: Boolean) {
        if (auxOn == value) return
        auxOn = value

        // update UI
        imgSwitch.imageResource =
                (if (auxOn) R.mipmap.ic_aux_on else R.mipmap.ic_aux_off)

        // send command
        DeviceManager.write(assembleData(
                if (auxOn) SLAVE_UN_MUTE else SLAVE_MUTE))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aux)

        // appbar
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment)
                .setRightButtonImage(R.mipmap.ic_eq, { startActivity<EqActivity>() })

        imgSwitch.setOnClickListener { setAuxOn(!auxOn) }

        // register indicate listener
        if (!DeviceManager.operatingDevices.isEmpty()) {
            pbFetching.visibility = View.VISIBLE
            imgSwitch.visibility = View.INVISIBLE
            // Only registered when a device is operating; otherwise the switch stays visible and
            // no indication is handled.
            DeviceManager.indicateListeners.add(this)

            // 进入AUX模式
            DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_LINE_IN))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregister indicate listener
        DeviceManager.indicateListeners.remove(this)
    }

    override fun indicated(data: ByteArray) {
        when (data.disassembleCMD()) {
            SLAVE_SELECT_MODE -> {
                // 验证模式
                val mode = data.disassembleInt()
                // Any other mode ends handling here, leaving the progress indicator showing and
                // the switch hidden.
                if (mode == null || mode.toByte() != MODULE_ID_LINE_IN) return

                CoreService.instance?.inDeviceMode = MODULE_ID_LINE_IN

                // 查询AUX状态
                DeviceManager.writeAndRead(
                        assembleData(SLAVE_GET_MUTE_STATE)) { data ->
                    // on unless the status reply carries a non-zero value
                    setAuxOn(!(data.disassembleCMD() == SLAVE_GET_MUTE_STATE
                            && data.disassembleInt() != 0))

                    // The switch is only revealed once the status reply arrives.
                    pbFetching.visibility = View.INVISIBLE
                    imgSwitch.visibility = View.VISIBLE
                }
            }
        }
    }
}
