/*
 * Callbacks for BLE device connect, disconnect and connection-failure events.
 */
package com.evnovio.oxygen6.ble

import com.polidea.rxandroidble.RxBleDevice

interface ConnectionListener {
    fun onDeviceConnect(device: RxBleDevice)
    fun onDeviceDisconnect(device: RxBleDevice)
    fun onConnectionFailed(device: RxBleDevice)
}
