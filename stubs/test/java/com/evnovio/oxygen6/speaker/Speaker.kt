/*
 * The speaker stand-in: a plain stand-in for the BLE speaker (not the device's firmware), written for
 * this project. It sits where the phone's Bluetooth meets the air, behind Robolectric's Bluetooth
 * shadows (SpeakerAir.kt), so the app, DeviceManager, the RxAndroidBle 1.x stand-in and RxAndroidBle 2
 * run unchanged. It holds a speaker's state, reads each frame the app writes (0x55 0xAA, length,
 * command high and low byte, payload, checksum), does what the command says and keeps the reply frame
 * (0x80 added to the command's high byte) for the next read. FM and USB commands go to SpeakerFm and
 * SpeakerUsb.
 */
package com.evnovio.oxygen6.speaker

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class Speaker(val name: String, val mac: String) {
    /** 2 USB, 3 Bluetooth, 5 FM, 6 AUX */
    var mode = 3
    var volume = 30
    var eqProfile = 0
    val eqBands = EQ_PRESETS[0].copyOf()
    /** Light profile 10..14, 0 when off; colour; luminance */
    var lightProfile = 10
    var red = 255
    var green = 255
    var blue = 255
    var luminance = 80
    /** AUX mute */
    var muted = false

    // the run (test) the speaker is in range for
    private val app = RuntimeEnvironment.getApplication()

    val fm = SpeakerFm(this)
    val usb = SpeakerUsb(this)

    // The reply to the last write, read from A041
    @Volatile
    internal var reply = ByteArray(0)
    private val links = ArrayList<BluetoothGatt>()
    @Volatile
    private var away = false

    @Synchronized
    internal fun linked(gatt: BluetoothGatt) {
        links.add(gatt)
    }

    /** Whether a phone holds a GATT link to the speaker. */
    val connected: Boolean
        @Synchronized get() = links.any { Shadow.extract<SpeakerGattShadow>(it).let { s -> s.isConnected && !s.isClosed } }

    /** Reads a frame the app wrote; a frame that is not well formed is ignored. */
    @Synchronized
    internal fun write(frame: ByteArray) {
        if (frame.size < 6 || frame[0] != 0x55.toByte() || frame[1] != 0xAA.toByte()
                || frame.size != (frame[2].toInt() and 0xff) + 6
                || checksum(frame, frame.size - 1) != frame.last()) return
        val cmd = (frame[3].toInt() and 0xff shl 8) or (frame[4].toInt() and 0xff)
        val payload = frame.copyOfRange(5, frame.size - 1)
        // a command the speaker does not know, or one with missing arguments, is answered 0x7F
        val answer = try {
            answer(cmd, payload)
        } catch (e: IndexOutOfBoundsException) {
            null
        } ?: byteArrayOf(0x7f)
        reply = frame(cmd, answer)
        // a mode switch is answered by an indication carrying the mode it is in now
        if (cmd == 0x102) indicate(answer, cmd)
    }

    private fun answer(cmd: Int, p: ByteArray): ByteArray? = when (cmd) {
        0x103 -> byteArrayOf(mode.toByte())
        0x102 -> {
            val to = p[0].toInt()
            if (to == 3 || to == 5 || to == 6 || (to == 2 && usb.hasStick)) mode = to
            byteArrayOf(mode.toByte())
        }
        1027 -> {
            volume = p[0].toInt() and 0xff
            byteArrayOf(volume.toByte())
        }
        1028 -> byteArrayOf(volume.toByte())
        1030 -> eq()
        1029 -> {
            // a zero byte, then one byte per band
            for (i in eqBands.indices) eqBands[i] = p[i + 1].toInt() and 0xff
            eq()
        }
        1038 -> {
            val preset = EQ_PRESETS[p[0].toInt()]
            eqProfile = p[0].toInt()
            preset.copyInto(eqBands)
            eq()
        }
        0xb01 -> light()
        0xb02 -> {
            val v = IntArray(5) { p[it].toInt() and 0xff }
            lightProfile = v[0]
            red = v[1]
            green = v[2]
            blue = v[3]
            luminance = v[4]
            light()
        }
        4097 -> byteArrayOf(if (muted) 1 else 0)
        1031, 1032 -> {
            muted = cmd == 1031
            byteArrayOf(if (muted) 1 else 0)
        }
        else -> fm.answer(cmd, p) ?: usb.answer(cmd, p)
    }

    private fun eq() = byteArrayOf(eqProfile.toByte(), *ByteArray(eqBands.size) { eqBands[it].toByte() })

    private fun light() = byteArrayOf(lightProfile.toByte(), red.toByte(), green.toByte(), blue.toByte(), luminance.toByte())

    /** The speaker goes out of range: it stops advertising and its links drop. */
    @Synchronized
    fun outOfRange() {
        if (current === this) current = null
        away = true
        links.forEach { Shadow.extract<SpeakerGattShadow>(it).notifyDisconnection(mac) }
    }

    /** Sends an indication frame for the command to every link that has indications on. */
    @Synchronized
    fun indicate(payload: ByteArray, cmd: Int) {
        val frame = frame(cmd, payload)
        links.removeAll { Shadow.extract<SpeakerGattShadow>(it).isClosed }
        links.forEach { Shadow.extract<SpeakerGattShadow>(it).indicate(frame) }
    }

    companion object {
        val EQ_PRESETS = arrayOf(
                intArrayOf(50, 50, 50, 50, 50),
                intArrayOf(70, 62, 50, 56, 66),
                intArrayOf(42, 50, 66, 60, 46),
                intArrayOf(76, 66, 46, 40, 36),
                intArrayOf(36, 44, 54, 66, 76))

        /** The speaker in range, for the running test only. */
        @Volatile
        var current: Speaker? = null
            get() = field?.takeIf { it.app === RuntimeEnvironment.getApplication() }
            private set

        private fun checksum(frame: ByteArray, end: Int) = (-(2 until end).sumOf { frame[it].toInt() }).toByte()

        /** A reply or indication frame: the command's high byte with 0x80 added, the payload, the checksum. */
        fun frame(cmd: Int, payload: ByteArray): ByteArray {
            val f = byteArrayOf(0x55, 0xAA.toByte(), payload.size.toByte(), ((cmd shr 8) + 0x80).toByte(), cmd.toByte(),
                    *payload, 0)
            f[f.size - 1] = checksum(f, f.size - 1)
            return f
        }

        /**
         * Switches the phone's Bluetooth and location on, grants the scan permissions and brings a speaker
         * into range: it advertises from now on (until another is brought into range) and takes connections
         * (until it goes out of range).
         */
        fun inRange(name: String = "Speaker", mac: String = "00:11:22:33:44:55"): Speaker {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val locationManager = app.getSystemService(LocationManager::class.java)
            shadowOf(locationManager).setLocationEnabled(true)
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

            val speaker = Speaker(name, mac)
            val device = adapter.getRemoteDevice(mac)
            shadowOf(device).setName(name)
            // a speaker out of range does not answer: the connection attempt is left to time out
            shadowOf(device).setGattConnectionInterceptor {
                if (!speaker.away && speaker.app === RuntimeEnvironment.getApplication()) SpeakerGattShadow.connect(speaker, it)
            }
            current = speaker
            SpeakerScannerShadow.advertiseToActiveScans()
            return speaker
        }
    }
}
