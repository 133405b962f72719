/*
 * Shows the USB playback screen for a connected device. On creation it registers for device
 * indications and writes a mode-switch command, and the reply in indicated either records USB mode
 * in CoreService and pauses local playback or shows an alert. While resumed, CoreService calls
 * playingStatusChanged, which spins a disc view during playback and refreshes the title, the
 * artist and, when the bar reads zero, the volume. The music UI and connection listeners are added
 * in onResume and removed in onPause, while the indication listener lives from onCreate to
 * onDestroy.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.SeekBar

import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.IndicateListener
import com.evnovio.oxygen6.ble.MODULE_ID_PLAYER_USB
import com.evnovio.oxygen6.ble.SLAVE_SELECT_MODE
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.fragment.VolumeBarFragment
import com.evnovio.oxygen6.impl.MusicUI
import com.evnovio.oxygen6.widget.BleDisconnectListener

import kotlinx.android.synthetic.main.activity_usb_playing.*

class UsbPlayingActivity : AppCompatActivity(), IndicateListener, MusicUI {

    // Cached play state, so the spinner is only started or stopped when the state actually flips
    // and repeated callbacks with the same state leave the running rotation alone.
    private var lastPlaying: Boolean = false

    // One full turn about the view's centre (0.5 relative on both axes) every 40 seconds, at
    // constant speed and repeated forever; it is built on first use.
    private val playingAnim: RotateAnimation by lazy {
        RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 40000
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    // A single lazily created instance, so the listener removed in onPause is the same one added
    // in onResume.
    private val bleListener by lazy { BleDisconnectListener(this) }

    override fun playingStatusChanged(byUser: Boolean) {
        // only react while the device is in USB mode (2)
        if (CoreService.instance?.inDeviceMode != MODULE_ID_PLAYER_USB) return

        if (lastPlaying != CoreService.instance?.isPlaying()) {
            lastPlaying = CoreService.instance?.isPlaying() ?: false
            if (CoreService.instance?.isPlaying() == true) {
                viewSpinner.startAnimation(playingAnim)
            } else {
                // Cancel stops the rotation and reset returns the animation to its start.
                playingAnim.cancel()
                playingAnim.reset()
            }
        }

        // Title and artist are rewritten on every callback, even when the play state did not
        // change.
        tvInfoTitle.text = CoreService.instance?.currentDevicePlaying?.title
        tvInfoDesc.text = CoreService.instance?.currentDevicePlaying?.artist

        // Only an attached VolumeBarFragment is used; otherwise the volume step is skipped.
        val volumeFragment = supportFragmentManager.findFragmentById(R.id.volumeFragment).let {
            if (it?.isAdded == true) it else null
        } as? VolumeBarFragment

        volumeFragment?.run {
            // autoFetch is turned off in onCreate, so this callback asks for the volume whenever
            // the bar still reads 0.
            if (view!!.findViewById<SeekBar>(R.id.sbVolume).progress == 0) fetchVolume()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_playing)

        // This is a hard cast, so the layout must hold a VolumeBarFragment with this id or
        // onCreate throws.
        val volumeFragment = supportFragmentManager.findFragmentById(R.id.volumeFragment) as VolumeBarFragment
        volumeFragment.autoFetch = false

        // With no operating device, the activity neither listens for indications nor sends the
        // switch command.
        if (!DeviceManager.operatingDevices.isEmpty()) {
            DeviceManager.indicateListeners.add(this)
            // ask the device to switch to USB mode (2)
            DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_PLAYER_USB))
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so status callbacks reach views only while the screen is
        // in the foreground.
        CoreService.instance?.addMusicUI(this)
        DeviceManager.addConnectionListener(bleListener)
    }

    override fun onPause() {
        super.onPause()
        CoreService.instance?.removeMusicUI(this)
        DeviceManager.removeConnectionListener(bleListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceManager.indicateListeners.remove(this)
    }

    override fun indicated(data: ByteArray) {
        val cmd = data.disassembleCMD()
        // Packets whose command cannot be parsed are dropped.
        if (cmd == null) return
        when (cmd) {
            SLAVE_SELECT_MODE -> {
                // the device reports USB mode (2) on success
                if (data.disassembleInt()?.toByte() == MODULE_ID_PLAYER_USB) {
                    // Recording the mode lets playingStatusChanged pass its USB-mode check from
                    // now on.
                    CoreService.instance?.inDeviceMode = MODULE_ID_PLAYER_USB
                    CoreService.instance?.safePauseLocal()
                } else {
                    // Any other value, including an unparsable payload, shows the failure dialog.
                    AlertDialog.Builder(this).setTitle(R.string.module_switch_failed)
                            .setMessage(R.string.module_switch_failed_usb)
                            .setPositiveButton(R.string.got_it, { _, _ -> })
                            .show()
                }
            }
        }
    }
}
