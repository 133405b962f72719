/*
 * Shows one shared alert dialog whenever the BLE connection drops or fails, letting the user
 * reopen the device scanner; successful connects need no reaction.
 */
package com.evnovio.oxygen6.widget

import android.app.AlertDialog
import android.content.Context
import com.evnovio.oxygen6.DeviceScannerActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.ble.ConnectionListener
import com.polidea.rxandroidble.RxBleDevice
import org.jetbrains.anko.startActivity

class BleDisconnectListener(context: Context): ConnectionListener {
    /**
     * Built on first use and then reused, so repeated disconnect or failure events reuse this one
     * dialog instead of building new ones.
     */
    private val dialog by lazy {
        AlertDialog.Builder(context)
                .setTitle(R.string.device_disconnected)
                .setMessage(R.string.device_disconnected_content)
                .setPositiveButton(R.string.reconnect) { _, _ ->
                    context.startActivity<DeviceScannerActivity>()
                }
                .setNegativeButton(R.string.got_it) { _, _ -> }
                .create() }

    override fun onDeviceConnect(device: RxBleDevice) {
    }

    override fun onDeviceDisconnect(device: RxBleDevice) {
        dialog.show()
    }

    override fun onConnectionFailed(device: RxBleDevice) {
        dialog.show()
    }
}
