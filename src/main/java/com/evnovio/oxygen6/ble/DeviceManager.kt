/*
 * Keeps a shared registry of BLE devices, connects each added device, enables indications on it,
 * and passes the results to listeners on the main thread. add() records a device and calls
 * connect(). When a connection succeeds, connect() hands it to connected() and stores it. An error
 * in either stage notifies the connection listeners and calls disconnect(), which cancels the
 * subscriptions and removes the device from every map and list. write() and writeAndRead() send
 * the same bytes to every stored connection, and all maps are keyed by MAC address.
 */
package com.evnovio.oxygen6.ble

import android.os.Handler
import android.os.Looper
import com.evnovio.oxygen6.CoreService
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble.exceptions.BleGattException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import rx.Subscription

class DeviceManager {

    companion object {
        private val INDICATE_UUID = UUID.fromString("0000A042-0000-1000-8000-00805F9B34FB")
        internal val RX_UUID = UUID.fromString("0000A041-0000-1000-8000-00805F9B34FB")

        private val TX_UUID = UUID.fromString("0000a040-0000-1000-8000-00805f9b34fb")

        /**
         * Stored as soon as establishConnection is subscribed, before any connection exists, so
         * connect() does not start a second attempt for the same MAC.
         */
        private val connectionsByMac = HashMap<String, Subscription>() // mac -> 连接
        /**
         * Filled only after a connection succeeds, so write() and writeAndRead() reach only
         * connected devices.
         */
        internal val connections = ConcurrentHashMap<String, RxBleConnection>() // mac -> 连接

        private val indicatorsByMac = ConcurrentHashMap<String, Subscription>() // mac -> 监听
        internal val connectionListeners = HashSet<ConnectionListener>() // 连接监听

        /**
         * Listener callbacks are posted here so they run on the main thread.
         */
        internal val handler = Handler(Looper.getMainLooper())

        val operatingDevices = ArrayList<RxBleDevice>()
        val indicateListeners = HashSet<IndicateListener>()
        /**
         * Set when indication setup emits, and reset to 0 only when the last operating device is
         * disconnected.
         */
        var connectedAt = 0L

        // 外部调用 - 加入设备
        fun add(dev: RxBleDevice) {
            // A device whose MAC is already listed is ignored, so adding it twice does not call
            // connect() again.
            if (operatingDevices.any { it.macAddress == dev.macAddress }) return

            operatingDevices.add(dev)
            connect()
        }

        // 外部调用 - 加入连接监听
        fun addConnectionListener(connectionListener: ConnectionListener) {
            connectionListeners.add(connectionListener)
        }

        fun removeConnectionListener(connectionListener: ConnectionListener) {
            connectionListeners.remove(connectionListener)
        }

        // 连接
        private fun connect() {
            // Retries every listed device that is not connected, not only the one just added; one
            // whose connection is still being made keeps it.
            operatingDevices.forEach { dev ->
                if (dev.connectionState != RxBleConnection.RxBleConnectionState.CONNECTED && !connectionsByMac.containsKey(dev.macAddress)) {
                    val subscription = dev
                        .establishConnection(false)
                        .subscribe({ rxBleConnection ->
                            connected(dev, rxBleConnection)
                            connections[dev.macAddress] = rxBleConnection
                        }, { t ->
                            t.printStackTrace()
                            // This exception is only logged, so listeners are not told and the
                            // device stays registered.
                            if (t is BleAlreadyConnectedException) return@subscribe
                            handler.post {
                                for (listener in connectionListeners) {
                                    // A GATT error is reported as a disconnect and any other error
                                    // as a failed connection; either way disconnect() then clears
                                    // the device.
                                    if (t is BleGattException) {
                                        listener.onDeviceDisconnect(dev)
                                    } else {
                                        listener.onConnectionFailed(dev)
                                    }
                                }
                                disconnect(dev)
                            }
                        })
                    connectionsByMac[dev.macAddress] = subscription
                }
            }
        }

        // 建立通信
        internal fun connected(device: RxBleDevice, rxBleConnection: RxBleConnection) {
            val indicator = rxBleConnection
                .setupIndication(INDICATE_UUID)
                .flatMap { indications ->
                    connectedAt = System.currentTimeMillis()
                    // onDeviceConnect fires only after indication setup emits, not when the link
                    // is first made.
                    handler.post {
                        for (listener in connectionListeners) {
                            listener.onDeviceConnect(device)
                        }
                    }
                    indications
                }.subscribe({
                    handler.post {
                        for (listener in indicateListeners) {
                            listener.indicated(it)
                        }
                    }
                }, { t ->
                    t.printStackTrace()
                    if (t is BleAlreadyConnectedException) return@subscribe
                    handler.post {
                        for (listener in connectionListeners) {
                            if (t is BleGattException) {
                                listener.onDeviceDisconnect(device)
                            } else {
                                listener.onConnectionFailed(device)
                            }
                        }
                        disconnect(device)
                    }
                })

            // Kept so that disconnect() can cancel the indication stream.
            indicatorsByMac[device.macAddress] = indicator

        }

        // 断开连接
        fun disconnect(device: RxBleDevice) {
            indicatorsByMac[device.macAddress]?.unsubscribe()
            indicatorsByMac.remove(device.macAddress)
            connectionsByMac[device.macAddress]?.unsubscribe()
            connectionsByMac.remove(device.macAddress)
            connections.remove(device.macAddress)
            operatingDevices.remove(device)
            // With two devices, disconnecting one keeps connectedAt, and disconnecting the second
            // resets it to 0.
            if (operatingDevices.size == 0) {
                connectedAt = 0
            }
        }

        /**
         * wrote runs on the main thread once per connection, delay milliseconds after that
         * connection's write result arrives.
         */
        fun write(data: ByteArray, delay: Long = 0, wrote: (() -> Unit)? = null) {
            connections.forEach { (_, conn) ->
                conn.writeCharacteristic(
                    TX_UUID,
                    data
                ).delay(delay, TimeUnit.MILLISECONDS).subscribe({
                    handler.post {
                        wrote?.invoke()
                    }
                }, {
                    it.printStackTrace()
                })
            }
        }

        fun writeAndRead(
            data: ByteArray,
            ignorePause: Boolean = false,
            read: ((data: ByteArray) -> Unit)? = null
        ) {
            // Unless ignorePause is set, the call is dropped within 3000 ms of
            // CoreService.id3FetchingStartAt: with a start at 10000, a call at 12500 returns and a
            // call at 13000 proceeds.
            if (!ignorePause && System.currentTimeMillis() - CoreService.id3FetchingStartAt < 3000) return
            write(data, 5) {
                // wrote fires once per connection, so with several connections every completed
                // write reads RX from all of them.
                connections.forEach { (_, conn) ->
                    conn.readCharacteristic(RX_UUID).subscribe({
                        handler.post {
                            read?.invoke(it)
                        }
                    }, {
                        it.printStackTrace()
                    })
                }
            }
        }
    }
}
