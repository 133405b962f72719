package com.evnovio.oxygen6

import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.speaker.Speaker
import com.polidea.rxandroidble.RxBleClient
import org.junit.After

/** Device jobs: a speaker stand-in in range; RxAndroidBle works on its own threads, so tests wait in bounded loops. */
abstract class DeviceTestBase : LocalTestBase() {

    /** Runs the main looper until condition holds, for at most 20 s (the machine may be busy). */
    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(5)
            idle(10)
        }
    }

    /** The app connects to the speaker as it does at start for a saved MAC. */
    fun connect(speaker: Speaker = Speaker.inRange()): Speaker {
        DeviceManager.add(RxBleClient.create(app).getBleDevice(speaker.mac))
        until("connected") { DeviceManager.connectedAt != 0L }
        return speaker
    }

    // DeviceManager is static: the next test starts with no device and no listeners
    @After
    fun disconnect() {
        CoreService.instance?.stopAutoReadPlayingStatus()
        DeviceManager.operatingDevices.toList().forEach { DeviceManager.disconnect(it) }
        DeviceManager.connectionListeners.clear()
        DeviceManager.indicateListeners.clear()
        CoreService.id3FetchingStartAt = 0
    }
}
