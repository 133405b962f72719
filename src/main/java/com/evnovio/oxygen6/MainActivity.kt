/*
 * Runs the home screen: a set of entries that open feature screens, a player bar that mirrors
 * playback state held by the CoreService singleton, and a volume fragment. The activity registers
 * itself as a MusicUI in onCreate and unregisters in onDestroy, so CoreService can call
 * playingStatusChanged for as long as the activity exists. Every time the screen returns, onResume
 * re-reads the device mode and sets the mode icon, controller visibility and player bar target
 * from it. onResume also adds the BLE disconnect listener, which onPause removes. At start the
 * activity re-adds the last connected BLE device by its saved MAC address and opens the scanner if
 * no connection is recorded.
 */
package com.evnovio.oxygen6

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.kutil.context.TransparentActivity
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.MODULE_ID_BLUETOOTH
import com.evnovio.oxygen6.ble.MODULE_ID_LINE_IN
import com.evnovio.oxygen6.ble.MODULE_ID_PLAYER_USB
import com.evnovio.oxygen6.ble.MODULE_ID_RADIO
import com.evnovio.oxygen6.ble.RADIO_STATUS_PLAYING
import com.evnovio.oxygen6.ble.SLAVE_GET_CUR_STATUS
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.extension.subArray
import com.evnovio.oxygen6.fragment.VolumeBarFragment
import com.evnovio.oxygen6.impl.MusicUI
import com.evnovio.oxygen6.widget.BleDisconnectListener
import com.evnovio.updater.Updater
import com.polidea.rxandroidble.RxBleClient
import java.nio.ByteBuffer
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

class MainActivity : TransparentActivity(), MusicUI {
    /**
     * Called by CoreService and from onResume, and byUser is not read here. In modes other than 3
     * and 2 the title and description are left unchanged, while the play/pause icon and the seek
     * bar are still refreshed.
     */
    override fun playingStatusChanged(byUser: Boolean) {
        // mode 3: local player, mode 2: playback on the device
        if (CoreService.instance?.inDeviceMode == MODULE_ID_BLUETOOTH) {
            // In local mode each field falls back to an empty string when there is no current
            // track or artist.
            findViewById<TextView>(R.id.tvTitle).text = CoreService.instance?.currentPlaying?.title ?: ""
            findViewById<TextView>(R.id.tvDesc).text = CoreService.instance?.currentPlaying?.artist?.name ?: ""
        } else if (CoreService.instance?.inDeviceMode == MODULE_ID_PLAYER_USB) {
            findViewById<TextView>(R.id.tvTitle).text = CoreService.instance?.currentDevicePlaying?.title
            findViewById<TextView>(R.id.tvDesc).text = CoreService.instance?.currentDevicePlaying?.artist
        }

        findViewById<ImageView>(R.id.imgPlayPause)
            .setImageResource(if (CoreService.instance?.isPlaying() == true) R.mipmap.ic_pause else R.mipmap.ic_play)

        // Skipped while the user drags the thumb, so a status update does not move it back before
        // onStopTrackingTouch sends the seek. Without a service instance the bar falls back to a
        // max of 100 and a progress of 0.
        if (!userSeeking) {
            findViewById<SeekBar>(R.id.sb).max = CoreService.instance?.getCurrentPlayingDuration() ?: 100
            findViewById<SeekBar>(R.id.sb).progress = CoreService.instance?.getCurrentPlayingPosition() ?: 0
        }
    }

    /**
     * Created on first use and then reused, so onResume adds the same instance that onPause
     * removes.
     */
    private val bleListener: BleDisconnectListener by lazy { BleDisconnectListener(this@MainActivity) }

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch.
     */
    private var userSeeking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A single listener serves every entry. With no connection timestamp, every entry leads to
        // the scanner. Otherwise the clicked view is compared with each entry view to pick the
        // target screen.
        val goTo = View.OnClickListener {
            if (DeviceManager.connectedAt == 0L) {
                startActivity<DeviceScannerActivity>()
            } else if (it == findViewById<TextView>(R.id.tvPlayer)) {
                startActivity<MusicListActivity>()
            } else if (it == findViewById<TextView>(R.id.tvLight)) {
                startActivity<LightActivity>()
            } else if (it == findViewById<TextView>(R.id.tvFm)) {
                startActivity<FmActivity>()
            } else if (it == findViewById<TextView>(R.id.tvBluetooth)) {
                startActivity<DeviceScannerActivity>()
            } else if (it == findViewById<TextView>(R.id.tvSettings)) {
                startActivity<SettingsActivity>()
            } else if (it == findViewById<TextView>(R.id.tvAux)) {
                startActivity<AuxActivity>()
            } else if (it == findViewById<TextView>(R.id.tvUSB)) {
                startActivity<UsbFileActivity>()
            } else if (it == findViewById<TextView>(R.id.tvEq)) {
                startActivity<EqActivity>()
            }
        }

        findViewById<TextView>(R.id.tvPlayer).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvLight).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvFm).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvBluetooth).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvSettings).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvAux).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvUSB).setOnClickListener(goTo)
        findViewById<TextView>(R.id.tvEq).setOnClickListener(goTo)

        // The action follows the current isPlaying flag, so a missing service or an unknown state
        // resumes.
        findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener {
            if (CoreService.instance?.isPlaying() == true) {
                CoreService.instance?.safePause()
            } else {
                CoreService.instance?.safeResume()
            }
        }

        // Previous and next both call shuffle and differ only in the first argument.
        findViewById<ImageView>(R.id.imgPrevious).setOnClickListener {
            CoreService.instance?.shuffle(false, true)
        }
        findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            CoreService.instance?.shuffle(true, true)
        }

        findViewById<SeekBar>(R.id.sb).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                // The seek is sent once, on release, with the final thumb position. Intermediate
                // progress changes are ignored.
                CoreService.instance?.seek(seekBar.progress)
            }
        })

        // Stays registered until onDestroy, so updates can still arrive while the activity is
        // paused.
        CoreService.instance?.addMusicUI(this@MainActivity)

        Updater.checkUpdate(this@MainActivity)

        // Opens the scanner with the finishAfterConnected extra when no connection time is
        // recorded.
        if (DeviceManager.connectedAt == 0L) {
            startActivity<DeviceScannerActivity>("finishAfterConnected" to true)
        }

        val bleClient = RxBleClient.create(this)
        // The last MAC comes from a private preferences file. A blank value, which is the default
        // when the key is missing, skips re-adding the device.
        val preferences = getSharedPreferences("${packageName}_pref.xml", Context.MODE_PRIVATE)
        val preMac = preferences.getString("lastConnectMac", "") as String
        if (preMac.isNotBlank()) {
            val device = bleClient.getBleDevice(preMac)
            if (device != null) {
                DeviceManager.add(device)

                // Waits one second off the main thread, then asks the volume fragment to fetch the
                // volume.
                doAsync {
                    Thread.sleep(1000)
                    val volumeFragment =
                        supportFragmentManager.findFragmentById(R.id.volumeFragment) as VolumeBarFragment
                    volumeFragment.fetchVolume()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        CoreService.instance?.stopAutoReadPlayingStatus()
        DeviceManager.removeConnectionListener(bleListener)
    }

    override fun onResume() {
        super.onResume()
        // With no operating devices the mode is forced to 3, which falls to the else branch below
        // and shows the local player.
        if (DeviceManager.operatingDevices.isEmpty()) {
            CoreService.instance?.inDeviceMode = MODULE_ID_BLUETOOTH
        }
        // Cleared first so text from a previous mode does not remain. The branches below refill
        // these fields.
        findViewById<TextView>(R.id.tvTitle).text = ""
        findViewById<TextView>(R.id.tvDesc).text = ""

        // mode 2: USB, 6: AUX, 5: FM, anything else: player
        when (CoreService.instance?.inDeviceMode) {
            // Only this branch starts automatic status reads, and onPause stops them.
            MODULE_ID_PLAYER_USB -> {
                findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_usb)
                CoreService.instance?.startAutoReadPlayingStatus()
                findViewById<LinearLayout>(R.id.viewController).visibility = View.VISIBLE

                // Each branch points the player bar at the matching entry through callOnClick, so
                // the bar also goes to the scanner when no connection is recorded.
                findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                    findViewById<TextView>(R.id.tvUSB).callOnClick()
                }
            }
            MODULE_ID_LINE_IN -> {
                findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_aux)
                findViewById<TextView>(R.id.tvTitle).setText(R.string.aux)
                findViewById<LinearLayout>(R.id.viewController).visibility = View.INVISIBLE

                findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                    findViewById<TextView>(R.id.tvAux).callOnClick()
                }
            }
            MODULE_ID_RADIO -> {
                findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_fm)
                findViewById<TextView>(R.id.tvTitle).setText(R.string.fm)
                findViewById<LinearLayout>(R.id.viewController).visibility = View.INVISIBLE

                // The frequency is requested after 200 ms on a background thread. The callback
                // checks isDestroyed because the reply can arrive after the activity is gone.
                doAsync {
                    Thread.sleep(200)
                    getFMFrequency {
                        if (!isDestroyed && findViewById<TextView>(R.id.tvDesc) != null) {
                            findViewById<TextView>(R.id.tvDesc).text = getString(R.string.fmt_mhz, it)
                        }
                    }
                }
                findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                    findViewById<TextView>(R.id.tvFm).callOnClick()
                }
            }
            else -> {
                findViewById<ImageView>(R.id.imgDeviceMode).setImageResource(R.mipmap.ic_player)
                findViewById<LinearLayout>(R.id.viewController).visibility = View.VISIBLE
                // Fills the title, icon and seek bar at once from the current service state
                // instead of waiting for an update.
                playingStatusChanged(true)

                findViewById<FrameLayout>(R.id.playerBar).setOnClickListener {
                    findViewById<TextView>(R.id.tvPlayer).callOnClick()
                }
            }
        }

        // Paired with the removal in onPause, so the listener is only active while the screen is
        // in front.
        DeviceManager.addConnectionListener(bleListener)

        (supportFragmentManager.findFragmentById(R.id.volumeFragment) as VolumeBarFragment).fetchVolume()
    }

    /**
     * Calls f only for a reply carrying the same command whose byte 5 equals 2. Any other reply
     * leaves f uncalled. ByteBuffer reads the two bytes big-endian, so 0x27 0xA6 gives 10150, and
     * 10150 / 100.0 = 101.5.
     */
    fun getFMFrequency(f: (Double) -> Unit) {
        // command 2572 reads the FM frequency; bytes 7..8 hold it in units of 10 kHz
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_CUR_STATUS)) {
            if (it.disassembleCMD() == SLAVE_GET_CUR_STATUS) {
                if (it[5] == RADIO_STATUS_PLAYING) {
                    val freq = ByteBuffer.wrap(it.subArray(7, 2)).short / 100.0
                    f(freq)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the activity so CoreService stops calling into it after it is destroyed.
        CoreService.instance?.removeMusicUI(this@MainActivity)
    }
}
