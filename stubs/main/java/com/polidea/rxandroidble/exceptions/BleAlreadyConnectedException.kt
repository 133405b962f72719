// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2. It stands for RxAndroidBle 2's already-connected error.
package com.polidea.rxandroidble.exceptions

class BleAlreadyConnectedException(message: String) : RuntimeException(message)
