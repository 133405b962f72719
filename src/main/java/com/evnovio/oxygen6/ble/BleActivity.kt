/*
 * Base activity that turns DeviceManager connection events into dialogs. It registers as a
 * ConnectionListener in onResume but unregisters only in onDestroy, so paused activities keep
 * receiving events. When a device connects, it sends SLAVE_GET_MODE and closes all dialogs only
 * when the reply echoes that command. A reply with any other command is handled as a failed
 * connection. On a disconnect it stores the device so the reconnect button can retry it.
 */
package com.evnovio.oxygen6.ble

import android.app.AlertDialog
import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.DeviceScannerActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.extension.setMessage
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import org.jetbrains.anko.startActivity

abstract class BleActivity : AppCompatActivity(), ConnectionListener {
    var disconnectedDevice: RxBleDevice? = null
    /**
     * The dialogs are built lazily on first use, so they need a live activity context at that
     * point.
     */
    val disconnectedDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.title_disconnect)
                .setMessage(R.string.content_disconnected)
                .setPositiveButton(R.string.reconnect) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // A retry starts only when a device was stored and it is not already
                    // connected. The progress dialog is shown before the device is handed back to
                    // DeviceManager.
                    if (disconnectedDevice != null && disconnectedDevice?.connectionState != RxBleConnection.RxBleConnectionState.CONNECTED) {
                        startConnecting()
                        DeviceManager.add(disconnectedDevice!!)
                    }
                }
                .setNegativeButton(R.string.got_it) { dialogInterface, _ -> dialogInterface.dismiss() }
                .create()
    }
    val connectFailedDialog by lazy {
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.title_connect_failed)
                .setMessage(R.string.content_connect_failed)

        // Inside DeviceScannerActivity only a dismiss button is offered. Other activities also get
        // a button that opens the scanner.
        if(this !is DeviceScannerActivity) {
            with(builder) {
                setPositiveButton(R.string.connect_device) { _, _ -> startActivity<DeviceScannerActivity>() }
                setNegativeButton(R.string.got_it) { dialogInterface, _ -> dialogInterface.dismiss() }
            }
        }
        else{
            with(builder) {
                setPositiveButton(R.string.got_it) { dialogInterface, _ -> dialogInterface.dismiss() }
            }
        }

        builder.create()
    }
    val connectingDialog by lazy {
        ProgressDialog(this).apply { setCanceledOnTouchOutside (false)}
    }
    var isFront = false

    override fun onResume() {
        super.onResume()
        DeviceManager.addConnectionListener(this)
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceManager.removeConnectionListener(this)
    }

    protected fun startConnecting() {
        // Each handler that touches dialogs returns early once the activity is destroyed, because
        // dialogs must not be shown on a destroyed activity's window.
        if (isDestroyed){return}
        connectingDialog.setMessage(R.string.connecting)
        connectingDialog.show()
    }

    override fun onDeviceConnect(device: RxBleDevice) {
        // Clearing the stored device makes the reconnect button do nothing until the next
        // disconnect.
        disconnectedDevice = null
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_MODE)) {
            if (it.disassembleCMD() == SLAVE_GET_MODE) {
                // byte 5 of the reply carries the device mode
                CoreService.instance?.inDeviceMode = it[5]
                // The mode is stored even after the activity is destroyed; only the dialog work is
                // skipped.
                if (isDestroyed){return@writeAndRead}
                connectingDialog.dismiss()
                disconnectedDialog.dismiss()
                connectFailedDialog.dismiss()
            } else {
                onConnectionFailed(device)
            }
        }

    }

    override fun onDeviceDisconnect(device: RxBleDevice) {
        if (isDestroyed){return}
        // The reconnect button in disconnectedDialog reads this field to know which device to
        // retry.
        disconnectedDevice = device
        connectingDialog.dismiss()
        disconnectedDialog.show()
    }

    override fun onConnectionFailed(device: RxBleDevice) {
        if (isDestroyed){return}
        connectingDialog.dismiss()
        connectFailedDialog.show()
    }
}
