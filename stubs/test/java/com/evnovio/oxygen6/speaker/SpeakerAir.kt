/*
 * Part of the speaker stand-in (see Speaker.kt), written for this project: the air between the phone
 * and the speaker, as two Robolectric shadows registered for every test in robolectric.properties.
 * SpeakerScannerShadow delivers the advertisements of the speakers in range to the phone's scans, on the
 * main thread as Android does. SpeakerGattShadow carries the GATT link: writes to A040 go to the speaker,
 * reads of A041 return its last reply, and indications on A042 once the app has switched them on.
 */
package com.evnovio.oxygen6.speaker

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

private val SERVICE_UUID = UUID.fromString("0000a032-0000-1000-8000-00805f9b34fb")
private val WRITE_UUID = UUID.fromString("0000a040-0000-1000-8000-00805f9b34fb")
private val READ_UUID = UUID.fromString("0000a041-0000-1000-8000-00805f9b34fb")
private val INDICATE_UUID = UUID.fromString("0000a042-0000-1000-8000-00805f9b34fb")
private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

@Implements(BluetoothLeScanner::class)
class SpeakerScannerShadow : ShadowBluetoothLeScanner() {

    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        advertise(this)
    }

    companion object {
        // An advertisement: flags, the complete list of 128-bit services (A032) and the complete name
        private fun advertisement(speaker: Speaker): ScanResult {
            val name = speaker.name.toByteArray()
            val data = ByteBuffer.allocate(3 + 18 + 2 + name.size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(byteArrayOf(2, 0x01, 0x06))
                    .put(byteArrayOf(17, 0x07)).putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits)
                    .put((name.size + 1).toByte()).put(0x09).put(name)
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(speaker.mac)
            return ScanResult(device, ScanRecord.parseFromBytes(data.array()), -50, SystemClock.elapsedRealtimeNanos())
        }

        // Delivers the speaker in range to the scanner's running scans whose filters match
        private fun advertise(scanner: ShadowBluetoothLeScanner) {
            Handler(Looper.getMainLooper()).post {
                val result = advertisement(Speaker.current ?: return@post)
                for (scan in scanner.activeScans) {
                    if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                        scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
        }

        internal fun advertiseToActiveScans() {
            BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { advertise(Shadow.extract(it)) }
        }
    }
}

@Implements(BluetoothGatt::class)
class SpeakerGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    private var speaker: Speaker? = null
    private var indicating = false

    @Implementation(minSdk = Build.VERSION_CODES.O)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val done = super.writeCharacteristic(characteristic)
        if (done && characteristic.uuid == WRITE_UUID) speaker?.write(characteristic.value)
        return done
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val result = super.writeCharacteristic(characteristic, value, writeType)
        if (result == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == WRITE_UUID) speaker?.write(value)
        return result
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        // the value is in place before the read is answered
        if (characteristic.uuid == READ_UUID) characteristic.value = speaker?.reply ?: ByteArray(0)
        return super.readCharacteristic(characteristic)
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        if (descriptor.uuid == CLIENT_CONFIG_UUID && descriptor.characteristic?.uuid == INDICATE_UUID) {
            indicating = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) == true
        }
        return super.writeDescriptor(descriptor)
    }

    // An indication: the value set on A042, then the app's callback told it changed
    internal fun indicate(frame: ByteArray) {
        if (!indicating || !isConnected || isClosed) return
        val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(INDICATE_UUID) ?: return
        characteristic.value = frame
        gattCallback?.onCharacteristicChanged(gatt, characteristic, frame)
    }

    companion object {
        // A new link to the speaker: its GATT service becomes discoverable, and the link is up
        internal fun connect(speaker: Speaker, gatt: BluetoothGatt) {
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE))
            service.addCharacteristic(BluetoothGattCharacteristic(READ_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
            val indicate = BluetoothGattCharacteristic(INDICATE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ)
            indicate.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(indicate)

            val shadow = Shadow.extract<SpeakerGattShadow>(gatt)
            shadow.speaker = speaker
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(indicate)
            speaker.linked(gatt)
            shadow.notifyConnection(speaker.mac)
        }
    }
}
