// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2. It carries the reason of RxAndroidBle 2's scan error.
package com.polidea.rxandroidble.exceptions

class BleScanException(val reason: Int, cause: Throwable? = null) :
    RuntimeException("Scan failed, reason $reason" + (cause?.message?.let { ": $it" } ?: ""), cause) {

    companion object {
        const val LOCATION_SERVICES_DISABLED = com.polidea.rxandroidble2.exceptions.BleScanException.LOCATION_SERVICES_DISABLED
    }
}
