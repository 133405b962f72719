// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2.
package com.polidea.rxandroidble.scan

import com.polidea.rxandroidble.RxBleDevice

class ScanResult internal constructor(val bleDevice: RxBleDevice, val rssi: Int)
