package com.evnovio.oxygen6

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.oxygen6.speaker.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest : DeviceTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var speaker: Speaker

    @Before
    fun plug() {
        speaker = connect()
    }

    // a metadata read cut short by the test's end would hold other reads back for 3 s
    /** A song of kb kilobytes (128 kbit/s: 1 kB lasts 64 ms), with an ID3v1 tag when artist is given. */
    private fun song(path: String, kb: Int, artist: String = "", album: String = "") {
        val file = File(tmp.root, "stick/$path").apply { parentFile.mkdirs() }
        RandomAccessFile(file, "rw").use {
            it.setLength(kb * 1024L)
            if (artist.isEmpty()) return
            val tag = ByteArray(128)
            "TAG".toByteArray().copyInto(tag)
            artist.toByteArray().copyInto(tag, 33)
            album.toByteArray().copyInto(tag, 63)
            it.seek(it.length() - 128)
            it.write(tag)
        }
    }

    /** Plugs in a stick: Intro.mp3, Chill/{Ocean Drive.mp3, 夜曲.mp3} and the empty folder Empty. */
    private fun stick() {
        song("Intro.mp3", 3000, "Demo Band", "Live")
        song("Chill/Ocean Drive.mp3", 2000, "Sea", "Blue")
        song("Chill/夜曲.mp3", 1000)
        File(tmp.root, "stick/Empty").mkdirs()
        speaker.usb.folder = File(tmp.root, "stick")
    }

    private fun RecyclerView.titles() = texts(R.id.tvTitle)
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId

    @Test
    fun usbFilesBrowseAndPlay() {
        stick()
        speaker.usb.loopMode = 3
        val service = startService()
        val usb = open(UsbFileActivity::class.java)
        val rows = usb.findViewById<RecyclerView>(R.id.rvContent)
        until("root listed") { rows.adapter!!.itemCount == 3 && usb.queryingFiles.isEmpty() }
        assertEquals(2, speaker.mode)
        assertEquals(2.toByte(), service.inDeviceMode)
        assertEquals(3.toByte(), service.deviceLoopMode)
        assertEquals(listOf("Chill", "Empty", "Intro.mp3"), rows.titles())
        assertEquals("1", rows.row(2).text(R.id.tvIndex))

        // An empty folder is not entered.
        rows.row(1).performClick()
        assertEquals(app.getString(R.string.no_file_or_folder), ShadowToast.getTextOfLatestToast())
        assertEquals(3, rows.adapter!!.itemCount)

        rows.row(0).performClick()
        until("folder listed") { rows.adapter!!.itemCount == 2 && usb.queryingFiles.isEmpty() }
        assertEquals(listOf("Ocean Drive.mp3", "夜曲.mp3"), rows.titles())

        // A file plays on the speaker and opens the playing screen.
        rows.row(1).performClick()
        until("playing screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(speaker.usb.playing)
        assertEquals("夜曲", speaker.usb.current!!.title)
        assertEquals(UsbPlayingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Back goes up to the root, then leaves.
        usb.onBackPressed()
        until("back at the root") { rows.adapter!!.itemCount == 3 }
        assertEquals(listOf("Chill", "Empty", "Intro.mp3"), rows.titles())
        usb.onBackPressed()
        assertTrue(usb.isFinishing)
    }

    @Test
    fun usbPlayingShowsAndControlsTheSpeaker() {
        stick()
        val service = startService()
        val playing = open(UsbPlayingActivity::class.java)
        until("tags shown") { playing.text(R.id.tvInfoTitle) == "Intro" }
        assertEquals("Demo Band", playing.text(R.id.tvInfoDesc))
        assertEquals("Live", service.currentDevicePlaying!!.album)
        val bar = playing.findViewById<SeekBar>(R.id.sb)
        assertEquals(3000 * 1024 / 16, bar.max)

        val playPause = playing.findViewById<ImageView>(R.id.imgPlayPause)
        playing.click(R.id.imgPlayPause)
        until("playing") { speaker.usb.playing && playPause.icon() == R.mipmap.ic_pause }
        playing.click(R.id.imgPlayPause)
        until("playing") { !speaker.usb.playing && playPause.icon() == R.mipmap.ic_play }

        playing.click(R.id.imgNext)
        until("next") { playing.text(R.id.tvInfoTitle) == "Ocean Drive" }
        assertEquals("Sea", playing.text(R.id.tvInfoDesc))
        assertTrue(speaker.usb.playing)
        playing.click(R.id.imgPrevious)
        until("previous") { playing.text(R.id.tvInfoTitle) == "Intro" }

        // Seeking moves the speaker, and its position comes back to the bar.
        drag(bar, 60000)
        until("seek") { speaker.usb.position >= 60000 && bar.progress > 60000 }
        assertTrue(speaker.usb.position < 70000)

        // The loop button cycles the speaker's modes, each shown as the speaker reports it. (The status
        // poll is stopped, as leaving the screen does, so its reads can't take the 803 replies.)
        service.stopAutoReadPlayingStatus()
        val loop = playing.findViewById<ImageView>(R.id.imgLoopMode)
        for ((mode, icon) in listOf(1 to R.mipmap.ic_loop_folder, 2 to R.mipmap.ic_loop_single,
                3 to R.mipmap.ic_loop_random, 6 to R.mipmap.ic_loop_one_way, 0 to R.mipmap.ic_loop_list)) {
            playing.click(R.id.imgLoopMode)
            until("loop mode") { loop.icon() == icon }
            assertEquals(mode, speaker.usb.loopMode)
        }
    }

    @Test
    fun usbQueryChainNeedsAStickAndWaitsWhileAway() {
        // No stick: the speaker stays in its mode and the screen says so.
        val service = startService()
        val failed = Robolectric.buildActivity(UsbFileActivity::class.java).setup()
        until("dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.module_switch_failed_usb), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(3, speaker.mode)
        assertEquals(3.toByte(), service.inDeviceMode)
        failed.pause().stop().destroy()

        // Away from the screen the chain stops after the folder's counts; back in front it goes on.
        stick()
        val controller = Robolectric.buildActivity(UsbFileActivity::class.java).setup().pause()
        val usb = controller.get()
        until("counts") { usb.queryingFiles.size == 3 }
        idle(500)
        Thread.sleep(300)
        idle()
        assertEquals(3, usb.queryingFiles.size)
        assertEquals(0, usb.findViewById<RecyclerView>(R.id.rvContent).adapter!!.itemCount)
        controller.resume()
        until("chain done") { usb.queryingFiles.isEmpty() }
        assertEquals(listOf("Chill", "Empty", "Intro.mp3"), usb.findViewById<RecyclerView>(R.id.rvContent).titles())
        assertFalse(usb.isFinishing)
    }
}
