// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2. It stands for RxAndroidBle 2's GATT errors and disconnections.
package com.polidea.rxandroidble.exceptions

class BleGattException(cause: Throwable) : RuntimeException(cause.message, cause)
