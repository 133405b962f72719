/*
 * Shows songs, artists and albums as three pages of a pager, with the matching tab tinted in the
 * accent colour, and opens a search screen from its search button. On creation it also puts the
 * service into mode 3. With no operating device the mode is set locally at once. Otherwise the
 * activity writes command 0x0102 carrying byte 3 to the devices and sets the local mode in the
 * write callback. It also listens for device indications until a reply to 0x0102 echoes 3, then
 * unregisters itself.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import com.evnovio.oxygen6.CoreService.Companion.instance
import com.evnovio.oxygen6.adapter.MusicListPagerAdapter
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.IndicateListener
import com.evnovio.oxygen6.ble.MODULE_ID_BLUETOOTH
import com.evnovio.oxygen6.ble.SLAVE_SELECT_MODE
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import kotlinx.android.synthetic.main.activity_music_list.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

/**
 * Acts as its own page-change listener to recolour the tabs, and as an indicate listener to
 * receive device replies.
 */
class MusicListActivity : AppCompatActivity() , ViewPager.OnPageChangeListener, IndicateListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_list)

        imgBack.setOnClickListener { onBackPressed() }
        pager.adapter = MusicListPagerAdapter(supportFragmentManager)
        pager.addOnPageChangeListener(this)
        viewSongs.setOnClickListener { pager.currentItem = 0 }
        viewArtists.setOnClickListener { pager.currentItem = 1 }
        viewAlbums.setOnClickListener { pager.currentItem = 2 }
        // The page-change listener reports only later page changes, so the starting page is
        // highlighted here by hand; without this call no tab is tinted on open.
        onPageSelected(pager.currentItem)

        viewSearch.setOnClickListener { startActivity<SearchActivity>() }

        // set to music playing mode.
        if (DeviceManager.operatingDevices.isEmpty())
            instance?.inDeviceMode = MODULE_ID_BLUETOOTH
        else {
            // The listener is added before the write so a reply that arrives quickly is not
            // missed.
            DeviceManager.indicateListeners.add(this)
            // The callback may run off the main thread, so the local mode change is posted to the
            // UI thread.
            DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_BLUETOOTH)){ runOnUiThread { instance?.inDeviceMode = MODULE_ID_BLUETOOTH } }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reply that never came must not keep the closed screen listening.
        DeviceManager.indicateListeners.remove(this)
    }

    /**
     * Data whose command cannot be read is ignored. A 0x0102 reply with any value other than 3
     * leaves the listener registered.
     */
    override fun indicated(data: ByteArray) {
        val cmd = data.disassembleCMD()
        if(cmd!=null) {
            when (cmd) {
                SLAVE_SELECT_MODE ->{
                    // the device confirmed the mode change
                    if(data.disassembleInt()?.toByte() == MODULE_ID_BLUETOOTH)
                        DeviceManager.indicateListeners.remove(this)
                }

            }
        }
    }

    /**
     * Resets all three tabs to colour t1 and clears their icon filters, then tints only the tab at
     * position. A position outside 0 to 2 leaves every tab untinted.
     */
    override fun onPageSelected(position: Int) {
        tvSongs.textColor = ContextCompat.getColor(this, R.color.t1)
        tvArtists.textColor = ContextCompat.getColor(this, R.color.t1)
        tvAlbums.textColor = ContextCompat.getColor(this, R.color.t1)
        imgSongs.clearColorFilter()
        imgArtists.clearColorFilter()
        imgAlbums.clearColorFilter()
        when (position) {
            0 -> {
                tvSongs.textColor = ContextCompat.getColor(this, R.color.colorAccent)
                imgSongs.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }
            1 -> {
                tvArtists.textColor = ContextCompat.getColor(this, R.color.colorAccent)
                imgArtists.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }
            2 -> {
                tvAlbums.textColor = ContextCompat.getColor(this, R.color.colorAccent)
                imgAlbums.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
