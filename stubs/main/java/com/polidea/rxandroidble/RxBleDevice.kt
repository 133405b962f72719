// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2.
package com.polidea.rxandroidble

import rx.Observable

class RxBleDevice internal constructor(private val device: com.polidea.rxandroidble2.RxBleDevice) {

    // Read when the device is handed out (a scan result or getBleDevice).
    val name: String? = device.name

    val macAddress: String
        get() = device.macAddress

    val connectionState: RxBleConnection.RxBleConnectionState
        get() = RxBleConnection.RxBleConnectionState.valueOf(device.connectionState.name)

    fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> =
        device.establishConnection(autoConnect).map { RxBleConnection(it) }.toV1()

    // The same remote device, whichever scan result or lookup it came from.
    override fun equals(other: Any?) = other is RxBleDevice && other.macAddress == macAddress

    override fun hashCode() = macAddress.hashCode()

    override fun toString() = "RxBleDevice($macAddress)"
}
