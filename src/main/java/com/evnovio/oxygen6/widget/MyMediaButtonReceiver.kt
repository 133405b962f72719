/*
 * Turns media-button broadcasts into playback actions on the running CoreService: the previous and
 * next keys call shuffle, while the play, pause and headset keys toggle playback.
 */
package com.evnovio.oxygen6.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.evnovio.oxygen6.CoreService

class MyMediaButtonReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores other broadcasts and media-button intents without a key event.
        if (Intent.ACTION_MEDIA_BUTTON != intent?.action || !intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            return
        }
        // With no running service there is nothing to control.
        CoreService.instance ?: return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return

        // Each press arrives as a down and an up event; acting only on down keeps one press from
        // firing twice.
        if (event.action != KeyEvent.ACTION_DOWN) { return }
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                CoreService.instance?.shuffle(false, true)
            }
            // Play and pause both toggle, because some headsets send either key for the same
            // button; a headset's single button sends the play/pause toggle or the hook key.
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK -> {
                togglePlaying()
            }
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                CoreService.instance?.shuffle(true, true)
            }
        }
    }

    private fun togglePlaying() {
        // Pauses only when isPlaying reports true; otherwise it resumes.
        if (CoreService.instance?.isPlaying() == true) {
            CoreService.instance?.safePause()
        } else {
            CoreService.instance?.safeResume()
        }
    }
}
