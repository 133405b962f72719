// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2.
package com.polidea.rxandroidble.scan

class ScanSettings private constructor(internal val settings: com.polidea.rxandroidble2.scan.ScanSettings) {

    class Builder {
        private val builder = com.polidea.rxandroidble2.scan.ScanSettings.Builder()

        fun build() = ScanSettings(builder.build())
    }
}
