/*
 * Drives the app's Bluetooth speaker screens under Robolectric. Each test puts a Speaker in range,
 * opens screens through the base class helpers, taps or drags views, and waits with until while
 * RxAndroidBle works on its own threads. It then checks both the views and the Speaker's own
 * fields. DeviceTestBase's @After disconnects every device and clears DeviceManager's listeners,
 * so tests can share the static DeviceManager. The last test calls the frame helpers directly,
 * with no speaker.
 */
package com.evnovio.oxygen6

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.ble.isDataInvalid
import com.evnovio.oxygen6.fragment.VolumeBarFragment
import com.evnovio.oxygen6.speaker.Speaker
import com.polidea.rxandroidble.RxBleClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : DeviceTestBase() {

    /**
     * The resource id the view's drawable was created from, read through its shadow, so selected
     * and unselected icons can be compared by id.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun scannerFindsConnectsReadsModeAndDisconnects() {
        // The mode is set before scanning, so the test can later wait for the service to have read
        // this same value after connecting.
        val speaker = Speaker.inRange("Oxygen 6", "00:11:22:33:44:66").apply { mode = 6 }
        // The service is started first so its inDeviceMode can be checked once the link is up.
        val service = startService()
        val scanner = open(DeviceScannerActivity::class.java)
        val available = scanner.findViewById<RecyclerView>(R.id.rvAvailable)
        val connected = scanner.findViewById<RecyclerView>(R.id.rvConnected)
        until("the speaker is listed") { available.adapter!!.itemCount == 1 }
        assertEquals("Oxygen 6", available.row(0).text(R.id.tvDisplayName))

        available.row(0).findViewById<View>(R.id.tvOperate).performClick()
        // Both are awaited together, because the row can reach the connected list before the mode
        // reply arrives.
        until("connected, mode read") { connected.adapter!!.itemCount == 1 && service.inDeviceMode == 6.toByte() }
        assertEquals(0, available.adapter!!.itemCount)
        assertEquals(app.getString(R.string.disconnect), connected.row(0).text(R.id.tvOperate))
        assertFalse(scanner.connectingDialog.isShowing)
        // Connecting saves the MAC that the home screen re-adds on start, as
        // homeReAddsLastSpeakerAndTilesOpenTheirScreens relies on.
        assertEquals("00:11:22:33:44:66", prefs.getString("lastConnectMac", ""))

        connected.row(0).findViewById<View>(R.id.tvOperate).performClick()
        assertEquals(0, connected.adapter!!.itemCount)
        // A disconnect by the user writes an empty string rather than removing the key; the null
        // default would only come back if the key were gone.
        assertEquals("", prefs.getString("lastConnectMac", null))
        until("the link is closed") { !speaker.connected }
        // connectedAt returns to 0, the value DeviceTestBase.connect waits for it to leave.
        assertEquals(0L, DeviceManager.connectedAt)
    }

    @Test
    fun scannerTellsLocationOffAndLostSpeaker() {
        val speaker = Speaker.inRange()
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(false)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val scanner = open(DeviceScannerActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The positive button of the location dialog must send the user to the system location
        // settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        location.setLocationEnabled(true)
        val connected = scanner.findViewById<RecyclerView>(R.id.rvConnected)
        connect(speaker)
        until("listed as connected") { connected.adapter!!.itemCount == 1 }
        speaker.outOfRange()
        // Going out of range is noticed on BLE threads, so the dialog is awaited rather than
        // checked at once.
        until("told it is lost") { scanner.disconnectedDialog.isShowing }
        assertEquals(0, connected.adapter!!.itemCount)
        // The lost device also leaves operatingDevices, so the @After disconnect finds nothing
        // left of it.
        assertTrue(DeviceManager.operatingDevices.isEmpty())
    }

    @Test
    fun scannerTellsAFailedScan() {
        Speaker.inRange()
        // The controller is kept, not only the activity, so the test can drive pause and resume
        // itself.
        val scanner = Robolectric.buildActivity(DeviceScannerActivity::class.java).setup()
        // each return to the front scans again; RxAndroidBle refuses the sixth scan within 30 s
        repeat(5) { scanner.pause().resume(); idle() }
        // The scan from setup plus the five resumes make six scans, the one that is refused.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Only the start of the message is checked, so any text after the reason code is free to
        // vary.
        assertTrue(message, message.startsWith("com.polidea.rxandroidble.exceptions.BleScanException: Scan failed, reason " +
                com.polidea.rxandroidble2.exceptions.BleScanException.UNDOCUMENTED_SCAN_THROTTLE))
    }

    @Test
    fun scannerAsksOnceForBluetoothWhenDeclined() {
        // Bluetooth is off before setup, so the first start of the scanner has to ask for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val scanner = Robolectric.buildActivity(DeviceScannerActivity::class.java).setup()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        // the request covers the screen; declined, the screen comes back without asking again
        scanner.pause()
        // The cancelled result is delivered while paused, in the order Android uses before
        // resuming the activity.
        shadowOf(scanner.get()).receiveResult(ask, Activity.RESULT_CANCELED, null)
        scanner.resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun scannerRescanDropsASpeakerGoneOutOfRange() {
        val speaker = Speaker.inRange()
        val scanner = Robolectric.buildActivity(DeviceScannerActivity::class.java).setup()
        val available = scanner.get().findViewById<RecyclerView>(R.id.rvAvailable)
        // The speaker must be listed first, so the empty list at the end shows it was dropped and
        // never simply missing.
        until("listed") { available.childCount == 1 }
        speaker.outOfRange()
        // Coming back to the front scans again, and only speakers still in range remain listed.
        scanner.pause().resume()
        idle()
        assertEquals(0, available.childCount)
    }

    @Test
    fun secondDeviceAddedWhileTheFirstConnectsLeavesItsLinkClosable() {
        val first = Speaker.inRange("A", "00:11:22:33:44:66")
        val second = Speaker.inRange("B", "00:11:22:33:44:77")
        val client = RxBleClient.create(app)
        // The second add follows straight after the first, so it happens while the first speaker
        // is still connecting.
        DeviceManager.add(client.getBleDevice(first.mac))
        DeviceManager.add(client.getBleDevice(second.mac))
        until("both connected") { first.connected && second.connected }
        // operatingDevices.first() is speaker A here, because the wait below is for A's link to
        // close.
        DeviceManager.disconnect(DeviceManager.operatingDevices.first())
        until("the first link is closed") { !first.connected }
    }

    @Test
    fun homeReAddsLastSpeakerAndTilesOpenTheirScreens() {
        val speaker = Speaker.inRange().apply { volume = 45 }
        // The saved MAC makes the home screen re-add this speaker as it starts.
        prefs.edit().putString("lastConnectMac", speaker.mac).commit()
        val home = open(MainActivity::class.java)
        // The opening time lets the last step wait out the volume read that follows the re-add.
        val opened = System.currentTimeMillis()
        // not connected yet: the scanner opens, to close once connected
        val scanner = shadowOf(app).nextStartedActivity
        assertEquals(DeviceScannerActivity::class.java.name, scanner.component!!.className)
        assertTrue(scanner.getBooleanExtra("finishAfterConnected", false))
        until("re-added by MAC") { DeviceManager.connectedAt != 0L && speaker.connected }
        // a second after re-adding, the volume bar reads the speaker's volume
        until("volume read") { home.findViewById<SeekBar>(R.id.sbVolume).progress == 45 }

        // Each tile's screen is read from nextStartedActivity, which takes one intent per call, so
        // each click must start exactly one activity.
        mapOf(R.id.tvPlayer to MusicListActivity::class.java, R.id.tvLight to LightActivity::class.java,
                R.id.tvFm to FmActivity::class.java, R.id.tvBluetooth to DeviceScannerActivity::class.java,
                R.id.tvSettings to SettingsActivity::class.java, R.id.tvAux to AuxActivity::class.java,
                R.id.tvUSB to UsbFileActivity::class.java, R.id.tvEq to EqActivity::class.java).forEach { (tile, screen) ->
            home.click(tile)
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        // the read a second after re-adding has gone out before the next test's speaker connects
        until("a second after re-adding") { System.currentTimeMillis() - opened > 1500 }
    }

    @Test
    fun volumeBarShowsAndSetsSpeakerVolume() {
        // The volume is set on the speaker before the home screen opens, so the bar can only show
        // it by reading it.
        val speaker = connect().apply { volume = 37 }
        val home = open(MainActivity::class.java)
        val bar = home.findViewById<SeekBar>(R.id.sbVolume)
        until("volume shown") { bar.progress == 37 }
        assertEquals("37", home.text(R.id.tvVolume))
        // a bar added into a screen's container shows the volume read last
        val added = VolumeBarFragment()
        // commitNow makes the fragment's view exist before the next line reads it.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, added).commitNow()
        // Read without waiting: the added bar takes the value already read instead of asking the
        // speaker again.
        assertEquals(37, added.view!!.findViewById<SeekBar>(R.id.sbVolume).progress)
        // drag sends start and stop tracking around the new progress, as a user's touch would.
        drag(bar, 60)
        until("volume set") { speaker.volume == 60 }
    }

    @Test
    fun eqShowsSpeakerEqAndSendsProfileAndBand() {
        // Profile 3 with its own preset values in the bands, so the five bars shown must match
        // that preset.
        val speaker = connect().apply { eqProfile = 3; Speaker.EQ_PRESETS[3].copyInto(eqBands) }
        val eq = open(EqActivity::class.java)
        // viewFetching goes GONE once the EQ reply has been shown.
        until("EQ read") { eq.findViewById<View>(R.id.viewFetching).visibility == View.GONE }
        val profiles = eq.findViewById<RecyclerView>(R.id.rvProfiles)
        // The bands fragment's root view is the RecyclerView itself.
        val bands = eq.supportFragmentManager.findFragmentById(R.id.eqFragment)!!.view as RecyclerView
        fun band(i: Int) = bands.row(i).findViewById<SeekBar>(R.id.sb)
        assertEquals(Speaker.EQ_PRESETS[3].toList(), (0..4).map { band(it).progress })
        assertEquals(R.mipmap.ic_eq_3_selected, profiles.row(3).image(R.id.imgProfile))

        // Picking profile 1 has to reach the speaker and also reload all five bars from that
        // preset.
        profiles.row(1).findViewById<View>(R.id.imgProfile).performClick()
        until("profile applied") { band(0).progress == Speaker.EQ_PRESETS[1][0] }
        assertEquals(1, speaker.eqProfile)
        assertEquals(Speaker.EQ_PRESETS[1].toList(), (0..4).map { band(it).progress })

        // Moving one band sends only that band: band 0 keeps preset 1's value, and the row of
        // profile 1 then shows the ic_eq_0_selected icon.
        drag(band(4), 90)
        until("band set") { speaker.eqBands[4] == 90 }
        assertEquals(Speaker.EQ_PRESETS[1][0], speaker.eqBands[0])
        assertEquals(R.mipmap.ic_eq_0_selected, profiles.row(1).image(R.id.imgProfile))
    }

    @Test
    fun lightShowsSpeakerLightAndSendsProfileAndSwitch() {
        // Profile 12 is shown as row 2 selected and row 4 sends profile 14, so in both cases here
        // a row stands for profile row plus 10.
        val speaker = connect().apply { lightProfile = 12; luminance = 40 }
        val light = open(LightActivity::class.java)
        val lumin = light.findViewById<SeekBar>(R.id.sbLumin)
        until("light read") { lumin.progress == 40 }
        val profiles = light.findViewById<RecyclerView>(R.id.rvContent)
        assertEquals(R.mipmap.ic_light_2_selected, profiles.row(2).image(R.id.imgProfile))

        profiles.row(4).findViewById<View>(R.id.imgProfile).performClick()
        until("profile sent") { speaker.lightProfile == 14 }
        // Choosing a profile sets red, green and blue to 255 and leaves the luminance at 40.
        assertEquals(listOf(255, 255, 255, 40), listOf(speaker.red, speaker.green, speaker.blue, speaker.luminance))
        light.click(R.id.viewLightSwitch)
        // The switch turns the light off by sending profile 0.
        until("switched off") { speaker.lightProfile == 0 }
        assertEquals(R.mipmap.ic_off, shadowOf(light.findViewById<ImageView>(R.id.imgLightSwitch).drawable).createdFromResId)
        speaker.outOfRange()
        // Losing the speaker on this screen shows an alert dialog too.
        until("told it is lost") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun auxSwitchesSpeakerModeShowsAndSetsMute() {
        // Muted before the screen opens, so the off icon below comes from reading the speaker.
        val speaker = connect().apply { muted = true }
        val service = startService()
        val aux = open(AuxActivity::class.java)
        val switch = aux.findViewById<ImageView>(R.id.imgSwitch)
        // The switch only becomes visible once both the mode and the mute state have been read.
        until("AUX mode and mute read") { switch.visibility == View.VISIBLE }
        // Opening AUX puts the speaker in mode 6, and the service records the same mode.
        assertEquals(6, speaker.mode)
        assertEquals(6.toByte(), service.inDeviceMode)
        assertEquals(R.mipmap.ic_aux_off, shadowOf(switch.drawable).createdFromResId)

        // One tap unmutes, and the icon changes to the on state.
        aux.click(R.id.imgSwitch)
        until("unmuted") { !speaker.muted }
        assertEquals(R.mipmap.ic_aux_on, shadowOf(switch.drawable).createdFromResId)
    }

    @Test
    fun framesAreAssembledAndRepliesChecked() {
        // Turns space-separated hex pairs into a byte array.
        fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
        assertArrayEquals(bytes("55 AA 01 04 03 10 E8"), assembleData(0x403, 0x10))
        // With no payload the frame is one byte shorter than the one above: six bytes against
        // seven.
        assertArrayEquals(bytes("55 AA 00 01 03 FC"), assembleData(259))

        // replies: 0x80 on the command's high byte, payload read big-endian and signed
        assertEquals(1028.toShort(), bytes("55 AA 01 84 04 25 52").disassembleCMD())
        assertEquals(37, bytes("55 AA 01 84 04 25 52").disassembleInt())
        assertEquals(4097.toShort(), bytes("55 AA 01 90 01 01 6D").disassembleCMD())
        assertEquals(10150, bytes("55 AA 02 8A 0C 27 A6 9B").disassembleInt())
        assertEquals(-1, bytes("55 AA 01 8B 01 FF 74").disassembleInt())
        // A payload longer than two bytes is read as well.
        assertEquals(256, bytes("55 AA 04 83 21 00 00 01 00 57").disassembleInt())
        assertNull(bytes("55 AA 03 82 03 01 02 03 72").disassembleInt())

        // dropped: a bad checksum, a wrong length, a short frame, the device's send error 0x7F
        assertTrue(bytes("55 AA 01 84 04 25 53").isDataInvalid())
        assertNull(bytes("55 AA 01 84 04 25 53").disassembleCMD())
        assertNull(bytes("55 AA 01 84 04 25 53").disassembleInt())
        // The same bytes as the valid frame, with only the length byte changed.
        assertTrue(bytes("55 AA 02 84 04 25 52").isDataInvalid())
        assertTrue(bytes("55 AA").isDataInvalid())
        assertTrue(bytes("55 AA 01 84 04 7F F8").isDataInvalid())
        // The unchanged frame passes, so each failure above comes from the single byte that
        // differs.
        assertFalse(bytes("55 AA 01 84 04 25 52").isDataInvalid())
    }
}
