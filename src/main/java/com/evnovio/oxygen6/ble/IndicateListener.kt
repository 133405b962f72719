/*
 * Receives each indication payload that DeviceManager posts on the main thread.
 */
package com.evnovio.oxygen6.ble

interface IndicateListener {
    fun indicated(data: ByteArray)
}
