/*
 * Scans for nearby BLE devices that advertise one fixed service UUID, shows them in an "available"
 * list, and lets the user connect to one device at a time through DeviceManager. Each scan is
 * started by onRefresh, which first makes sure Bluetooth is on and the coarse location permission
 * is granted. The scan runs for five seconds and fills availableDevices. Connection callbacks
 * inherited from BleActivity then move devices between availableDevices and connectedDevices, and
 * each list is redrawn through its own DeviceAdapter. The scanning subscription is shared state:
 * onPause, a device click and the five-second timer all end it.
 */
package com.evnovio.oxygen6

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.ParcelUuid
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.widget.Toast
import com.evnovio.kutil.savePref
import com.evnovio.oxygen6.adapter.DeviceAdapter
import com.evnovio.oxygen6.ble.BleActivity
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.fragment.AppbarFragment
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.exceptions.BleScanException
import com.polidea.rxandroidble.scan.ScanFilter
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.Timer
import kotlin.concurrent.schedule
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import rx.Subscription

/**
 * activity to scan for BLE devices and connect to them
 */
class DeviceScannerActivity : BleActivity(), SwipeRefreshLayout.OnRefreshListener {

    private val rxPermission: RxPermissions by lazy { RxPermissions(this) }
    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(this) }

    private val permissionDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.permissions_denied_desc)
                .setPositiveButton(R.string.got_it) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                }.create()
    }

    private val locationDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.title_service_disabled)
                .setMessage(R.string.content_service_disabled)
                .setPositiveButton(R.string.enabled_it) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                    startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(R.string.got_it) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                }.create()
    }

    private val unknownErrDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.Unknown_err)
                .setPositiveButton(R.string.got_it) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                }.create()
    }

    private val bleAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

    private val availableDevices = ArrayList<RxBleDevice>()
    /**
     * Tapping an available device ends any running scan and stops the spinner before connecting,
     * so no new scan results arrive while the connection is made. The check looks at both
     * DeviceManager.operatingDevices and the local connected list, so if either is non-empty, only
     * the toast is shown.
     */
    private val availableAdapter = DeviceAdapter(availableDevices, false) { device: RxBleDevice ->
        scanning?.unsubscribe()
        findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
        // only one device can be connected at a time
        if (DeviceManager.operatingDevices.size == 0 && connectedDevices.size == 0){
            startConnecting()
            DeviceManager.add(device)
        } else {
            Toast.makeText(this, R.string.can_only_connect_one_device, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The list is seeded once from DeviceManager.operatingDevices. Because connectedAdapter reads
     * it during construction, this copy is taken when the activity is created, and the connection
     * callbacks below keep it up to date.
     */
    private val connectedDevices by lazy { ArrayList<RxBleDevice>().apply { addAll(DeviceManager.operatingDevices) } }
    private val connectedAdapter = DeviceAdapter(connectedDevices, true) { device: RxBleDevice ->
        disconnect(device)
    }

    override fun onDeviceDisconnect(device: RxBleDevice) {
        super.onDeviceDisconnect(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()
        // A fresh scan runs after a device is lost, so that the lost device can reappear in the
        // available list.
        onRefresh()
    }

    override fun onConnectionFailed(device: RxBleDevice) {
        super.onConnectionFailed(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()
        onRefresh()
    }

    override fun onDeviceConnect(device: RxBleDevice) {
        super.onDeviceConnect(device)
        // The MAC of the last connected device is saved, and a null MAC is stored as an empty
        // string. disconnect clears the same key.
        savePref("lastConnectMac", device.macAddress?:"")
        availableDevices.remove(device)
        // Devices are compared by MAC rather than by identity, so a device reported as connected
        // again is not listed twice. New entries go to the top.
        if (!connectedDevices.any { it.macAddress == device.macAddress }) {
            connectedDevices.add(0, device)
        }
        availableAdapter.notifyDataSetChanged()
        connectedAdapter.notifyDataSetChanged()
        // Callers that start this screen with finishAfterConnected set get it closed automatically
        // once a connection succeeds.
        if (intent.getBooleanExtra("finishAfterConnected", false)) {
            // short delay before finishing
            doAsync {
                // The wait happens on a background thread, so the UI stays responsive during the
                // 800 ms. The isDestroyed check stops a toast and finish from running on an
                // activity that has already gone away in the meantime.
                Thread.sleep(800)
                if (!isDestroyed) {
                    uiThread {
                        Toast.makeText(this@DeviceScannerActivity, R.string.device_connected, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * This is a user-initiated disconnect. The device is dropped from the list right away, and the
     * saved MAC is cleared.
     */
    private fun disconnect(device: RxBleDevice) {
        DeviceManager.disconnect(device)
        connectedDevices.remove(device)
        connectedAdapter.notifyDataSetChanged()
        // clear last connect mac
        savePref("lastConnectMac", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_scanner)
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setRightButton(getString(R.string.refresh)) {
            onRefresh()
        }
        findViewById<SwipeRefreshLayout>(R.id.srl).setColorSchemeResources(R.color.colorAccent)
        findViewById<SwipeRefreshLayout>(R.id.srl).setOnRefreshListener(this)
        // connected devices
        findViewById<RecyclerView>(R.id.rvConnected).adapter = connectedAdapter
        // available devices
        findViewById<RecyclerView>(R.id.rvAvailable).adapter = availableAdapter
    }

    override fun onResume() {
        super.onResume()
        // Every time the screen comes back to the front, a new scan starts, which makes up for the
        // scan that onPause stopped. The resume that follows a declined request asks nothing again.
        if (declined) declined = false else onRefresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This handles the answer to the Bluetooth-enable request sent from onRefresh. If
        // Bluetooth was turned on, the refresh is retried. If not, the spinner is stopped and the
        // resume that follows skips its refresh, so no loop of repeated requests can happen.
        if (requestCode == ACTION_REQUEST_ENABLE) {
            if (resultCode == RESULT_OK) {
                onRefresh()
            } else {
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
                declined = true
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The scan is stopped while the activity is not visible.
        scanning?.unsubscribe()
    }

    override fun onRefresh() {
        // When Bluetooth is off, the method returns early and waits for onActivityResult, which
        // calls onRefresh again once Bluetooth is enabled.
        if (!bleAdapter.isEnabled) {
            // ask the user to turn on bluetooth
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ACTION_REQUEST_ENABLE)
            return
        }
        // Scanning goes ahead only after the coarse location permission is granted. If it is
        // denied, the spinner stops and an explanation dialog is shown.
        rxPermission.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { granted: Boolean ->
            if (granted) {
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = true
                scan()
            } else {
                // permission denied
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
                declined = true
                permissionDialog.show()
            }
        }
    }

    /**
     * This stays null until the first scan. A subscription that exists and is not yet unsubscribed
     * means a scan is in progress.
     */
    private var scanning: Subscription? = null

    /** Set when the user declines the Bluetooth or location request; the next resume clears it. */
    private var declined = false

    /** Ends the latest scan after five seconds. */
    private var scanTimer: Timer? = null

    private fun scan() {
        // A second call while a scan is running is ignored, so the list is not cleared partway
        // through a scan.
        if (scanning != null && !scanning!!.isUnsubscribed) {
            // already scanning
            return
        }
        // clear available devices
        availableDevices.clear()
        availableAdapter.notifyDataSetChanged()
        // Only devices advertising this service UUID are reported.
        scanning = rxBleClient.scanBleDevices(
                ScanSettings.Builder().build(),
                ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000a032-0000-1000-8000-00805f9b34fb")).build()
        ).subscribe({ result: ScanResult ->
            val bleDevice = result.bleDevice
            // The signal strength is stored by MAC on every result, including repeated ones, so
            // the RSSI shown for a device already in the list keeps updating.
            DeviceAdapter.rssiMap[bleDevice.macAddress] = result.rssi
            val position = availableAdapter.dataList.indexOf(bleDevice)
            if (position != -1) availableAdapter.notifyItemChanged(position)
            // Devices are deduplicated by MAC, and new ones are added at the top. For example,
            // three results from the same MAC give one list entry, and its RSSI is the value from
            // the last result.
            if (availableDevices.any { it.macAddress == bleDevice.macAddress }) {
                // already in available device list
                return@subscribe
            }
            availableDevices.add(0, bleDevice)
            availableAdapter.notifyDataSetChanged()
        }, { e: Throwable ->
            // encountered err
            findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            // When location services are off, the user gets a dialog that links to the location
            // settings.
            if (e is BleScanException && e.reason == BleScanException.LOCATION_SERVICES_DISABLED) {
                locationDialog.show()
            } else {
                unknownErrDialog.setMessage(e.toString())
                unknownErrDialog.show()
            }
            Log.e("BleScanner", "scan err!!!", e)
        })
        // stop scanning after 5 seconds; a new scan cancels the timer of the one before, so that timer
        // can't cut the new scan short, and a timer ends once its task has run
        scanTimer?.cancel()
        val timer = Timer()
        scanTimer = timer
        timer.schedule(5000L) {
            timer.cancel()
            runOnUiThread {
                scanning?.unsubscribe()
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            }
        }
    }

    companion object {
        /**
         * This request code links the Bluetooth-enable request in onRefresh to its result in
         * onActivityResult.
         */
        private const val ACTION_REQUEST_ENABLE = 123
    }
}
