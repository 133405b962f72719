// Stand-in for the RxAndroidBle 1.x API (com.polidea.rxandroidble): a small replacement written for this
// project from its callers, handing on to RxAndroidBle 2.
package com.polidea.rxandroidble

import java.util.UUID
import rx.Observable

class RxBleConnection internal constructor(private val connection: com.polidea.rxandroidble2.RxBleConnection) {

    enum class RxBleConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DISCONNECTING }

    fun setupIndication(characteristicUuid: UUID): Observable<Observable<ByteArray>> =
        connection.setupIndication(characteristicUuid).map { it.toV1() }.toV1()

    fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray): Observable<ByteArray> =
        connection.writeCharacteristic(characteristicUuid, data).toV1()

    fun readCharacteristic(characteristicUuid: UUID): Observable<ByteArray> =
        connection.readCharacteristic(characteristicUuid).toV1()
}
