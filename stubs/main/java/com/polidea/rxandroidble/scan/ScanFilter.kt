// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2.
package com.polidea.rxandroidble.scan

import android.os.ParcelUuid

class ScanFilter private constructor(internal val filter: com.polidea.rxandroidble2.scan.ScanFilter) {

    class Builder {
        private val builder = com.polidea.rxandroidble2.scan.ScanFilter.Builder()

        fun setServiceUuid(serviceUuid: ParcelUuid): Builder {
            builder.setServiceUuid(serviceUuid)
            return this
        }

        fun build() = ScanFilter(builder.build())
    }
}
