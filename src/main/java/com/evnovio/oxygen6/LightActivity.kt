/*
 * A BLE light-control screen. The luminance seek bar, the power toggle, the profile list and the
 * color picker all lead to updateColor, which writes one command carrying the profile id, RGB and
 * luminance. On resume it queries the device and copies the reported profile and luminance back
 * into the views. Color picks are sent only after a short settle delay on a background thread.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.SeekBar

import com.evnovio.oxygen6.adapter.ProfileAdapter
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.SLAVE_GET_DISC_LED
import com.evnovio.oxygen6.ble.SLAVE_SET_DISC_LED
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.entity.Profile
import com.evnovio.oxygen6.widget.BleDisconnectListener

import kotlinx.android.synthetic.main.activity_light.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread

class LightActivity : AppCompatActivity() {

    /**
     * Each profile's last argument is its id, which is sent to the device as the profile byte. The
     * device reports the same id back, and it maps to a list index through the adapter selection.
     */
    private val profiles by lazy {
        arrayListOf(
                Profile(R.mipmap.ic_light_0, R.mipmap.ic_light_0_selected, getString(R.string.light_0), 10),
                Profile(R.mipmap.ic_light_1, R.mipmap.ic_light_1_selected, getString(R.string.light_1), 11),
                Profile(R.mipmap.ic_light_2, R.mipmap.ic_light_2_selected, getString(R.string.light_2), 12),
                Profile(R.mipmap.ic_light_3, R.mipmap.ic_light_3_selected, getString(R.string.light_3), 13),
                Profile(R.mipmap.ic_light_4, R.mipmap.ic_light_4_selected, getString(R.string.light_4), 14)
        )
    }

    /**
     * When the light is turned on with luminance 0 and no profile selected, the setter defaults to
     * luminance 100 and the first profile, so switching on is never dark. An unchanged value
     * returns early.
     */
    private var onOffState: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (onOffState) {
                if (sbLumin.progress == 0 && profileAdapter.selection == -1) {
                    sbLumin.progress = 100
                    profileAdapter.selection = 0
                }
            }
            imgLightSwitch.imageResource = if (onOffState) R.mipmap.ic_on else R.mipmap.ic_off
        }

    private val profileAdapter by lazy {
        ProfileAdapter(profiles) {
            updateColor()
        }
    }

    private val bleListener by lazy {
        BleDisconnectListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light)

        sbLumin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags send a command, so setting progress in onResume does not echo
                // the value back to the device.
                if (fromUser) {
                    updateColor()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        viewLightSwitch.setOnClickListener {
            onOffState = !onOffState
            updateColor()
        }

        rvContent.adapter = profileAdapter

        colorPicker.onColorSelected = {
            // The RGB sum serves as a cheap fingerprint to detect whether the picked color changed
            // during the delay.
            val colorSum = colorPicker.getColorRGB().sum()
            // Send only once the picked color has stayed the same for 200 ms
            doAsync {
                Thread.sleep(200)
                if (colorSum != colorPicker.getColorRGB().sum()) {
                    return@doAsync
                }
                uiThread {
                    updateColor()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        DeviceManager.removeConnectionListener(bleListener)
    }

    override fun onResume() {
        super.onResume()

        DeviceManager.addConnectionListener(bleListener)
        CoreService.instance?.startAutoReadPlayingStatus()

        // Reply: byte 5 holds the active profile id (0 means off), byte 9 the luminance
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_DISC_LED)) {
            val reportedProfileId = it.getOrNull(5) ?: return@writeAndRead
            // Luminance is set before onOffState, so the setter's default check sees the device's
            // value. For example, byte 5 = 12 and byte 9 = 40 give progress 40, light on and
            // selection index 2.
            sbLumin.progress = it.getOrNull(9)?.toInt() ?: return@writeAndRead
            onOffState = reportedProfileId != 0.toByte()
            profileAdapter.selection = profiles.indexOfFirst { profile ->
                profile.id == reportedProfileId.toInt()
            }
        }
    }

    private fun updateColor() {
        // An all-zero color sends nothing.
        if (colorPicker.getColorRGB().sum() == 0) return

        // A valid selection is needed before profiles[selection] is indexed.
        if (onOffState && profileAdapter.selection == -1) {
            profileAdapter.selection = 0
        }

        val profileId = if (onOffState) {
            profiles[profileAdapter.selection].id
        } else {
            0
        }

        // Each value is truncated to its low 8 bits. When the light is off, the profile byte is 0.
        DeviceManager.write(assembleData(SLAVE_SET_DISC_LED,
                profileId.toByte(), colorPicker.getColorRGB()[0].toByte(), colorPicker.getColorRGB()[1].toByte(),
                colorPicker.getColorRGB()[2].toByte(), sbLumin.progress.toByte()))
    }
}
