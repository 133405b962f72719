// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers. It hands the Bluetooth work on to RxAndroidBle 2 (com.polidea.rxandroidble2) and
// bridges its RxJava 2 streams to RxJava 1 with rxjava2-interop.
package com.polidea.rxandroidble

import android.content.Context
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble.exceptions.BleGattException
import com.polidea.rxandroidble.exceptions.BleScanException
import com.polidea.rxandroidble.scan.ScanFilter
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings
import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.BackpressureStrategy
import rx.Observable
import rx.functions.Func1

class RxBleClient private constructor(private val client: com.polidea.rxandroidble2.RxBleClient) {

    companion object {
        private var clientContext: Context? = null
        private var shared: RxBleClient? = null

        // One RxAndroidBle 2 client for the application context, shared by every caller.
        @JvmStatic
        fun create(context: Context): RxBleClient = synchronized(this) {
            val appContext = context.applicationContext
            if (shared == null || clientContext !== appContext) {
                shared = RxBleClient(com.polidea.rxandroidble2.RxBleClient.create(appContext))
                clientContext = appContext
            }
            shared!!
        }
    }

    fun getBleDevice(macAddress: String): RxBleDevice = RxBleDevice(client.getBleDevice(macAddress))

    fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> =
        client.scanBleDevices(scanSettings.settings, *scanFilters.map { it.filter }.toTypedArray())
            .map { ScanResult(RxBleDevice(it.bleDevice), it.rssi) }
            .toV1()
}

// RxJava 2 -> RxJava 1, with RxAndroidBle 2's errors turned into the 1.x exception types.
internal fun <T> io.reactivex.Observable<T>.toV1(): Observable<T> =
    RxJavaInterop.toV1Observable(this, BackpressureStrategy.BUFFER)
        .onErrorResumeNext(Func1<Throwable, Observable<T>> { Observable.error(it.toV1Error()) })

internal fun <T> io.reactivex.Single<T>.toV1(): Observable<T> = toObservable().toV1()

private fun Throwable.toV1Error(): Throwable = when (this) {
    is com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException -> BleAlreadyConnectedException(message ?: "")
    is com.polidea.rxandroidble2.exceptions.BleDisconnectedException -> BleGattException(this)
    is com.polidea.rxandroidble2.exceptions.BleGattException -> BleGattException(this)
    is com.polidea.rxandroidble2.exceptions.BleScanException -> BleScanException(reason, this)
    else -> this
}
