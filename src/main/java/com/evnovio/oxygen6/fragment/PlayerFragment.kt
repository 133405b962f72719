/*
 * Player control panel that CoreService redraws through the MusicUI callback playingStatusChanged,
 * which sets the loop-mode icon, the play/pause icon and the seek bar from the service's current
 * state. The fragment registers as a MusicUI and starts automatic status reading in onResume, and
 * undoes both in onPause, so updates arrive only while it is resumed. Button clicks go straight to
 * CoreService, and every call is null-safe, so clicks do nothing when no service instance exists.
 * userSeeking links the seek bar listener to the status callback.
 */
package com.evnovio.oxygen6.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.EqActivity
import com.evnovio.oxygen6.R
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.MODULE_ID_PLAYER_USB
import com.evnovio.oxygen6.ble.PLAY_MODE_RANDOM
import com.evnovio.oxygen6.ble.PLAY_MODE_REPEAT_ALL
import com.evnovio.oxygen6.ble.PLAY_MODE_REPEAT_FOLDER
import com.evnovio.oxygen6.ble.PLAY_MODE_REPEAT_OFF
import com.evnovio.oxygen6.ble.PLAY_MODE_REPEAT_ONE
import com.evnovio.oxygen6.impl.MusicUI
import org.jetbrains.anko.support.v4.startActivity

class PlayerFragment : Fragment(), MusicUI {
    /**
     * True from touch start to touch release on the seek bar.
     */
    private var userSeeking = false
    override fun playingStatusChanged(byUser: Boolean) {
        // The callback can arrive after the fragment is detached, and requireView would throw
        // there.
        if (!isAdded) return
        val imgLoop = requireView().findViewById<ImageView>(R.id.imgLoopMode)
        // loop mode reported by the connected device
        val drawable = if (
        DeviceManager.operatingDevices.isNotEmpty()
        && CoreService.instance?.inDeviceMode == MODULE_ID_PLAYER_USB
        ) {
            // The device table is used only when a device is operating and inDeviceMode is 2. Its
            // codes differ from the local ones, so 2 shows the single icon here but the list icon
            // locally, and an unknown device byte hides the icon with a transparent resource.
            when (CoreService.instance?.deviceLoopMode) {
                PLAY_MODE_REPEAT_FOLDER -> R.mipmap.ic_loop_folder
                PLAY_MODE_REPEAT_ONE -> R.mipmap.ic_loop_single
                PLAY_MODE_RANDOM -> R.mipmap.ic_loop_random
                PLAY_MODE_REPEAT_ALL -> R.mipmap.ic_loop_list
                PLAY_MODE_REPEAT_OFF -> R.mipmap.ic_loop_one_way
                else -> android.R.color.transparent
            }
        } else {
            // loop mode of the local player
            when (CoreService.instance?.loopMode) {
                // A null service or an unlisted local mode falls back to the single icon.
                CoreService.LOOP_SINGLE -> R.mipmap.ic_loop_single
                CoreService.LOOP_LIST -> R.mipmap.ic_loop_list
                CoreService.LOOP_LIST_ONE_WAY -> R.mipmap.ic_loop_one_way
                CoreService.LOOP_RANDOM -> R.mipmap.ic_loop_random
                else -> R.mipmap.ic_loop_single
            }
        }
        imgLoop.setImageResource(drawable)
        val imgPlayPause = requireView().findViewById<ImageView>(R.id.imgPlayPause)
        imgPlayPause.setImageResource(
                if (CoreService.instance?.isPlaying() == true)
                    R.mipmap.ic_pause
                else R.mipmap.ic_play
        )
        // Skipped while dragging so that status updates don't move the thumb under the user's
        // finger.
        if (!userSeeking) {
            // Max is set before progress so the new position is not clamped to the old max. For
            // example, with the fallback max of 100, a position of 250 would otherwise show as
            // 100.
            requireView().findViewById<SeekBar>(R.id.sb)
                    .max = CoreService.instance?.getCurrentPlayingDuration() ?: 100

            requireView().findViewById<SeekBar>(R.id.sb).progress = CoreService.instance?.getCurrentPlayingPosition()
                    ?: 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.imgEq).setOnClickListener {
            startActivity<EqActivity>()
        }
        requireView().findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener {
            if (CoreService.instance?.isPlaying() == true) {
                CoreService.instance?.safePause()
            } else CoreService.instance?.safeResume()
        }
        requireView().findViewById<ImageView>(R.id.imgLoopMode).setOnClickListener {
            CoreService.instance?.nextLoopMode()
        }
        requireView().findViewById<ImageView>(R.id.imgPrevious).setOnClickListener {
            // Previous and next both call shuffle with true as the second argument and differ only
            // in the first: false here, true for next.
            CoreService.instance?.shuffle(false, true)
        }
        requireView().findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            CoreService.instance?.shuffle(true, true)
        }
        requireView().findViewById<SeekBar>(R.id.sb).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Intermediate positions are ignored; the seek is sent only on release.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                // Progress is in the same units as currentPlayingDuration, which was used as max.
                CoreService.instance?.seek(seekBar.progress)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before status reading starts, so this UI is already in the list when
        // reads begin.
        CoreService.instance?.addMusicUI(this)
        CoreService.instance?.startAutoReadPlayingStatus()
    }

    override fun onPause() {
        super.onPause()
        CoreService.instance?.removeMusicUI(this)
        CoreService.instance?.stopAutoReadPlayingStatus()
    }
}
