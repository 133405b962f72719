/*
 * Runs the FM radio screen for the connected device: a horizontally scrolled dial image maps
 * scroll position to a 64–108 MHz frequency, and a list holds stored stations. User actions flow
 * through setCurrentFrequency and sendFrequency into DeviceManager writes, while seek and scan
 * commands start a timer that polls status command 0xa0c until showCurrentStatus reports scanning
 * has ended. When a device is present at creation, indicated answers the 0x102 request by loading
 * stored stations and then the current status. currentFrequency, dataList and scanning are shared
 * by all of these paths.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.view.View
import android.widget.Toast
import android.support.v7.app.AppCompatActivity
import com.evnovio.kutil.toUInt
import com.evnovio.oxygen6.adapter.FmAdapter
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.IndicateListener
import com.evnovio.oxygen6.ble.MODULE_ID_RADIO
import com.evnovio.oxygen6.ble.RADIO_STATUS_PLAYING
import com.evnovio.oxygen6.ble.RADIO_STATUS_PREVIEW
import com.evnovio.oxygen6.ble.SLAVE_AUTO_SCAN
import com.evnovio.oxygen6.ble.SLAVE_GET_CUR_STATUS
import com.evnovio.oxygen6.ble.SLAVE_GET_STORED_STATION
import com.evnovio.oxygen6.ble.SLAVE_NEXT_SEEK
import com.evnovio.oxygen6.ble.SLAVE_PREV_SEEK
import com.evnovio.oxygen6.ble.SLAVE_SAVE_STATION
import com.evnovio.oxygen6.ble.SLAVE_SELECT_MODE
import com.evnovio.oxygen6.ble.SLAVE_SET_RADIO_FREQ
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.ble.to2BytesArray
import com.evnovio.oxygen6.extension.subArray
import com.evnovio.oxygen6.fragment.AppbarFragment
import com.evnovio.oxygen6.view.MyHorizontalScrollView
import com.evnovio.oxygen6.widget.BleDisconnectListener
import java.nio.ByteBuffer
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.math.roundToLong
import kotlinx.android.synthetic.main.activity_fm.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

class FmActivity : AppCompatActivity(), IndicateListener {

    companion object {
        /**
         * Ends of the tuning range in MHz; the dial's first mark stands for minFrequency and its
         * last mark for maxFrequency.
         */
        private const val maxFrequency = 108.0
        private const val minFrequency = 64.0
        // Fractions of the dial image width before the first and after the last frequency mark
        private const val startOffset = 0.004668534080299
        private const val endOffset = 0.007158418923125
    }

    /**
     * Changed only through setScanning, which starts or stops the polling timer to match it.
     */
    private var scanning = false
    private var scanningTimer: Timer? = null
    /**
     * Stored stations in MHz, shared with the adapter; every change is followed by
     * notifyDataSetChanged.
     */
    private val dataList = ArrayList<Double>()
    // Position 0 is the "save current frequency" entry while fewer than 30 stations are stored
    private val fmAdapter = FmAdapter(dataList) { station ->
        if (station == 0 && dataList.size < 30) {
            // Rounds to one decimal before comparing and saving, e.g. 98.26 gives 982.6, then 983,
            // then 9830, then 98.3.
            val frequencyToShow = ((currentFrequency * 10).roundToLong() * 10) / 100.0
            if (dataList.contains(frequencyToShow)) {
                Toast.makeText(this, "Already saved", Toast.LENGTH_SHORT).show()
            } else if (dataList.size < 30) {
                addStation(frequencyToShow)
            }
        } else {
            // Below 30 stations the adapter has the extra save entry at position 0, so position 3
            // reads dataList[2]; at 30 stations positions map directly.
            val i = if (dataList.size < 30) station -1 else station
            setCurrentFrequency(dataList[i])
            sendFrequency()
        }
    }
    private var currentFrequency = minFrequency
    /**
     * Equals 1 minus startOffset minus endOffset, the share of the image width between the first
     * and last marks.
     */
    private val fullTrace: Double
        get() = 0.988173046996576
    private fun View.xCenter() = (left + right) / 2

    private val bleListener by lazy { BleDisconnectListener(this) }

    /**
     * The station goes into the slot given by the current list size, e.g. slot 5 when 5 are
     * stored, and is added locally only once the write's callback runs.
     */
    private fun addStation(station: Double) {
        DeviceManager.write(assembleData(SLAVE_SAVE_STATION, dataList.size.toByte())) {
            dataList.add(station)
            fmAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns early when the state is unchanged, so repeated status polls do not restart the timer
     * or reset lastStation.
     */
    internal fun setScanning(value: Boolean) {
        if (scanning == value) {
            return
        }

        scanning = value
        viewScanning.visibility = if (scanning) View.VISIBLE else View.INVISIBLE
        scanningTimer?.cancel()
        if (scanning) {
            var lastStation: Byte = 0
            // Polls every 200 ms after a 50 ms delay; each reply goes to showCurrentStatus, which
            // calls setScanning(false) when the device reports scanning done, cancelling this
            // timer.
            scanningTimer = fixedRateTimer(initialDelay = 50, period = 200) {
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS)) {
                    showCurrentStatus(it)
                    it.disassembleCMD().let { cmd ->
                        if (cmd == SLAVE_GET_CUR_STATUS && it[5] == RADIO_STATUS_PREVIEW) {
                            // Bytes 7 and 8 form a big-endian count of hundredths of MHz, e.g.
                            // 0x26 and 0x4C give 9804, which is 98.04.
                            val frequency = ((it[7].toInt() and 0xff) shl 8 or (it[8].toInt() and 0xff)) / 100.0
                            val station = it[10]
                            // Needs both a new station byte and an unseen frequency, so repeated
                            // polls reporting the same station add it only once.
                            if (station != lastStation && !dataList.contains(frequency)) {
                                lastStation = station
                                dataList.add(frequency)
                                runOnUiThread { fmAdapter.notifyDataSetChanged() }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the frequency onto the dial, e.g. 86.0 with a 2000 px image gives p = 0.5 and x = 988.
     * Skipped while the user is dragging, so the scroll view is not pulled away from their finger;
     * the stored value still changes.
     */
    private fun setCurrentFrequency(currentFrequency: Double) {
        this.currentFrequency = currentFrequency

        val p = (this.currentFrequency - minFrequency) / (maxFrequency - minFrequency)
        val x = (p * imgFrequency.width * fullTrace).toInt()
        if (svFrequency.scrollType == MyHorizontalScrollView.ScrollType.IDLE) {
            svFrequency.smoothScrollTo(x, 0)
            tvFrequency.text = getString(R.string.fmt_mhz, this.currentFrequency)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm)

        val appbarFragment = supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment
        appbarFragment.setRightButtonImage(R.mipmap.ic_eq) { startActivity<EqActivity>() }

        rvContent.adapter = fmAdapter
        tvFrequency.text = getString(R.string.fmt_mhz, minFrequency)
        // Runs after layout so widths are known; the left padding puts the first mark under
        // viewCursor at scroll 0 and the right padding lets the last mark reach it at full scroll.
        svFrequency.post {
            svFrequency.setPadding((viewCursor.left - imgFrequency.width * startOffset).toInt(),
                    0,
                    (svFrequency.width - viewCursor.left - imgFrequency.width * endOffset).toInt(),
                    0)
        }
        // Reverses the setCurrentFrequency mapping; the label follows every scroll, but the
        // frequency is stored and sent only once scrolling is idle and no scan is running.
        svFrequency.onScrollChanged = { scrollType ->
            val x = svFrequency.currentX
            val p = x.toDouble() / imgFrequency.width / fullTrace
            val frequency = p * (maxFrequency - minFrequency) + minFrequency
            tvFrequency.text = getString(R.string.fmt_mhz, frequency)
            if (scrollType == MyHorizontalScrollView.ScrollType.IDLE) {
                if (!scanning) {
                    setCurrentFrequency(frequency)
                    sendFrequency()
                }
            }
        }
        viewSeekPrevious.setOnClickListener {
            DeviceManager.write(assembleData(SLAVE_PREV_SEEK)) {
                // Starting the poll lets the timer pick up the station the seek lands on and stop
                // once the device reports it is done.
                runOnUiThread { setScanning(true) }
            }
        }
        viewSeekNext.setOnClickListener {
            DeviceManager.write(assembleData(SLAVE_NEXT_SEEK)) {
                runOnUiThread { setScanning(true) }
            }
        }
        viewSeekPlus.setOnClickListener {
            if (currentFrequency > 107.95) {
                return@setOnClickListener
            }
            setCurrentFrequency(currentFrequency + 0.1)
            sendFrequency()
        }
        viewSeekReduce.setOnClickListener {
            if (currentFrequency < 64.05) {
                return@setOnClickListener
            }
            setCurrentFrequency(currentFrequency - 0.1)
            sendFrequency()
        }
        imgScan.setOnClickListener {
            if (scanning) return@setOnClickListener
            // The list is cleared only after the scan command is written, and the poll then
            // refills it with each station found.
            DeviceManager.write(assembleData(SLAVE_AUTO_SCAN)) {
                dataList.clear()
                runOnUiThread {
                    fmAdapter.notifyDataSetChanged()
                    setScanning(true)
                }
            }
        }

        // The fetching indicator stays visible until the first 0xa0c status reaches
        // showCurrentStatus.
        if (DeviceManager.operatingDevices.isNotEmpty()) {
            viewFetching.visibility = View.VISIBLE
            DeviceManager.indicateListeners.add(this)
            DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_RADIO))
        }
    }

    override fun onResume() {
        super.onResume()
        // The connection listener is registered only while the screen is in the foreground, paired
        // with onPause.
        DeviceManager.addConnectionListener(bleListener)
    }

    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops it polling the device after the screen is gone.
        DeviceManager.indicateListeners.remove(this)
        scanningTimer?.cancel()
    }

    // Only sends the frequency if it has not changed again within 100 ms
    private fun sendFrequency() {
        doAsync {
            // Hundredths of MHz rounded to 0.1 MHz, e.g. 98.26 gives 9830, which is sent as two
            // bytes with command 0xa02.
            val hundredths = ((currentFrequency * 10).roundToLong() * 10).toInt()
            Thread.sleep(100)
            if (hundredths == ((currentFrequency * 10).roundToLong() * 10).toInt()) {
                DeviceManager.write(assembleData(SLAVE_SET_RADIO_FREQ, *hundredths.to2BytesArray()))
            }
        }
    }

    override fun indicated(data: ByteArray) {
        data.disassembleCMD()?.also {
            when (it) {
                SLAVE_SELECT_MODE -> {
                    data.disassembleInt()?.let {
                        // Only mode 5 loads stored stations; the list request 0xa0d is sent only
                        // after this reply arrives.
                        if (it.toByte() == MODULE_ID_RADIO) {
                            CoreService.instance?.inDeviceMode = MODULE_ID_RADIO
                            DeviceManager.writeAndRead(assembleData(SLAVE_GET_STORED_STATION)) { response ->
                                response.disassembleCMD()?.let {
                                    when (it) {
                                        SLAVE_GET_STORED_STATION -> {
                                            // Takes response[2] payload bytes starting at offset
                                            // 5; stations are two-byte pairs with the low byte
                                            // first, e.g. 0x4C then 0x26 give 9804, which is 98.04
                                            // MHz.
                                            val payload = response.subArray(5, response[2].toUInt())
                                            (0 until response[2] step 2).forEach { i ->
                                                val station = ((payload[i].toInt() and 0xff) or ((payload[i+1].toInt() and 0xff) shl 8)).let {
                                                    // A zero entry is an empty slot; this return skips
                                                    // to the next pair rather than ending the loop.
                                                    if (it == 0) { return@forEach }
                                                    it
                                                }
                                                dataList.add(station / 100.0)
                                                fmAdapter.notifyDataSetChanged()
                                            }
                                            // Asked after the stations are loaded, so the dial
                                            // position and scanning state reflect the device.
                                            DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS)) {
                                                showCurrentStatus(it)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun showCurrentStatus(data: ByteArray) {
        data.disassembleCMD()?.let {
            when(it) {
                SLAVE_GET_CUR_STATUS -> {
                    viewFetching.visibility = View.GONE
                    // Any status byte other than 2 counts as scanning, so the poll continues until
                    // the device reports 2.
                    setScanning(data[5] != RADIO_STATUS_PLAYING)
                    setCurrentFrequency(ByteBuffer.wrap(data.subArray(7, 2)).short / 100.0)
                }
            }
        }
    }
}
