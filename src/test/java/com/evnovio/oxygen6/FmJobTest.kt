package com.evnovio.oxygen6

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.evnovio.oxygen6.speaker.Speaker
import com.evnovio.oxygen6.view.MyHorizontalScrollView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FmJobTest : DeviceTestBase() {
    private lateinit var speaker: Speaker

    @Before
    fun plug() {
        speaker = connect()
    }

    private fun FmActivity.fetched() = findViewById<View>(R.id.viewFetching).visibility == View.GONE
            && findViewById<View>(R.id.viewScanning).visibility == View.INVISIBLE

    private fun FmActivity.stations(): List<String> = findViewById<RecyclerView>(R.id.rvContent).let { rv ->
        (1 until rv.adapter!!.itemCount).map { rv.row(it).text(R.id.tvFrequency) }
    }

    /** Runs until the speaker is tuned to f, in hundredths of MHz (sendFrequency waits 100 ms first). */
    private fun tuned(fm: FmActivity, f: Int) = until("tuned to $f") { speaker.fm.frequency == f && fm.fetched() }

    @Test
    fun fmTunesSeeksScansAndSaves() {
        speaker.fm.stations = listOf(106.3, 88.1, 95.5, 101.1)
        speaker.fm.stored[0] = 9550
        speaker.fm.frequency = 9550
        val fm = open(FmActivity::class.java)
        until("status shown") { fm.fetched() }
        assertEquals(5, speaker.mode)
        assertEquals("95.5 MHz", fm.text(R.id.tvFrequency))
        assertEquals(listOf("95.5"), fm.stations())

        // Seek up finds a new station and adds it; seek down lands on a known one.
        fm.click(R.id.viewSeekNext)
        until("seek up") { fm.text(R.id.tvFrequency) == "101.1 MHz" && fm.fetched() }
        assertEquals(listOf("95.5", "101.1"), fm.stations())
        fm.click(R.id.viewSeekPrevious)
        until("seek down") { fm.text(R.id.tvFrequency) == "95.5 MHz" && fm.fetched() }
        assertEquals(listOf("95.5", "101.1"), fm.stations())

        // A scan replaces the list with every station, the speaker stores them and plays the first.
        fm.click(R.id.imgScan)
        until("scanned") { fm.findViewById<RecyclerView>(R.id.rvContent).adapter!!.itemCount == 5 && fm.fetched() }
        assertEquals(listOf("88.1", "95.5", "101.1", "106.3"), fm.stations())
        assertEquals(listOf(8810, 9550, 10110, 10630, 0), speaker.fm.stored.take(5))
        assertEquals("88.1 MHz", fm.text(R.id.tvFrequency))

        // +0.1 and -0.1 tune in steps; only the last of quick steps is sent.
        fm.click(R.id.viewSeekPlus)
        tuned(fm, 8820)
        fm.click(R.id.viewSeekReduce)
        fm.click(R.id.viewSeekReduce)
        tuned(fm, 8800)
        assertEquals("88.0 MHz", fm.text(R.id.tvFrequency))

        // The first row saves the current frequency in the next slot, once.
        val rows = fm.findViewById<RecyclerView>(R.id.rvContent)
        rows.row(0).performClick()
        until("saved") { speaker.fm.stored[4] == 8800 && rows.adapter!!.itemCount == 6 }
        assertEquals("88.0", fm.stations().last())
        rows.row(0).performClick()
        assertEquals("Already saved", ShadowToast.getTextOfLatestToast())
        assertEquals(0, speaker.fm.stored[5])

        // Tapping a station tunes to it.
        rows.row(3).performClick()
        tuned(fm, 10110)
        assertEquals("101.1 MHz", fm.text(R.id.tvFrequency))
    }

    @Test
    fun dialMapsFrequenciesBothWays() {
        speaker.fm.frequency = 10800
        val fm = open(FmActivity::class.java)
        until("status shown") { fm.fetched() }
        val dial = fm.findViewById<MyHorizontalScrollView>(R.id.svFrequency)
        val width = fm.findViewById<View>(R.id.imgFrequency).width
        // 64 MHz sits at scroll 0, 108 MHz at the share 0.988... of the image width
        fun x(mhz: Double) = ((mhz - 64) / 44 * width * 0.988173046996576).toInt()
        fun touch(action: Int) = dial.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0f, 0f, 0))
        fun drag(to: Int) {
            touch(MotionEvent.ACTION_DOWN)
            dial.scrollTo(to, 0)
            touch(MotionEvent.ACTION_MOVE)
            touch(MotionEvent.ACTION_UP)
            idle(60)
        }

        // The top of the band (the dial's end, give or take the padding's rounding): no step above 108.0.
        until("dial scrolled") { Math.abs(dial.scrollX - x(108.0)) <= 1 }
        fm.click(R.id.viewSeekPlus)
        idle(300)
        assertEquals(10800, speaker.fm.frequency)

        // A drag ending just past 98.26 MHz is sent rounded to 98.3.
        drag(x(98.26) + 1)
        tuned(fm, 9830)
        assertEquals("98.3 MHz", fm.text(R.id.tvFrequency))

        // The bottom of the band: the start of the dial, and no step below 64.0.
        drag(0)
        tuned(fm, 6400)
        fm.click(R.id.viewSeekReduce)
        idle(300)
        assertEquals(6400, speaker.fm.frequency)
        assertEquals("64.0 MHz", fm.text(R.id.tvFrequency))
    }
}
