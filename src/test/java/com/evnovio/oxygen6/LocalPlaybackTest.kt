/*
 * Robolectric tests play the app's local song list through the home bar, the playing notification,
 * broadcast media-button key events and the playing screen, and check the service's state after
 * each step. Each test starts the service first, then opens an activity and drives its views, so
 * every check reads the same service instance. idle() sits between a broadcast or row tap and the
 * check that depends on it. The second test also walks the loop-mode button through its whole
 * cycle, checking both the icon and the value saved under "loopMode".
 */
package com.evnovio.oxygen6

import android.app.NotificationManager
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import com.evnovio.oxygen6.fragment.SongsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackTest : LocalTestBase() {

    /**
     * Throws if nothing is current, so it is only called after a song has been chosen.
     */
    private fun CoreService.title() = currentPlaying!!.title

    @Test
    fun playsFromHomeBarNotificationAndHeadset() {
        val service = startService()
        val home = open(MainActivity::class.java)
        assertFalse(service.isPlaying())
        home.click(R.id.imgPlayPause)
        assertTrue(service.isPlaying())
        home.click(R.id.imgNext)
        assertEquals("Evening", home.text(R.id.tvTitle))
        assertEquals("Aurora Lane", home.text(R.id.tvDesc))
        home.click(R.id.imgPrevious)
        assertEquals("City Lights", home.text(R.id.tvTitle))
        home.click(R.id.imgPlayPause)
        assertFalse(service.isPlaying())
        // The bar's value reaches the service unchanged: dragging to 120 reads back as position
        // 120 even while paused.
        drag(home.findViewById(R.id.sb), 120)
        assertEquals(120, service.getCurrentPlayingPosition())
        assertEquals(250, home.findViewById<SeekBar>(R.id.sb).max)

        // The notification shows the song; its buttons reach the service.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // contentView is a RemoteViews; applying it inflates real views under a throwaway parent
        // so their text can be read and their buttons clicked.
        val views = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("City Lights", views.text(R.id.notification_title_tv))
        views.findViewById<View>(R.id.notification_play_iv).performClick()
        idle()
        assertTrue(service.isPlaying())
        views.findViewById<View>(R.id.notification_next_iv).performClick()
        idle()
        assertEquals("Evening", service.title())

        // A headset's media buttons act on the key press, not on its release.
        fun press(action: Int, key: Int) = app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, key)))
        // Only presses act: NEXT's down moves Evening to Morning, its up does not move again, and
        // PLAY arrives only as a release, so the playing state asserted below comes from the next
        // press itself.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)
        idle()
        assertFalse(service.isPlaying())
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)
        idle()
        assertEquals("Morning", service.title())
        assertTrue(service.isPlaying())
        // A headset's single button: the hook key or the play/pause toggle.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        idle()
        assertFalse(service.isPlaying())
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        idle()
        assertTrue(service.isPlaying())
    }

    @Test
    fun tappedSongPlaysInEachLoopMode() {
        val service = startService()
        val list = open(MusicListActivity::class.java)
        (list.page<SongsFragment>() as RecyclerView).row(2).performClick()
        idle()
        assertEquals("Morning", service.title())
        assertTrue(service.isPlaying())
        // Tapping a song also starts PlayingActivity, whose list begins with the current song.
        val playing = opened(PlayingActivity::class.java)
        val rows = playing.findViewById<RecyclerView>(R.id.rvContent)
        assertEquals("Morning", rows.row(0).text(R.id.tvInfoTitle))
        val loop = playing.findViewById<ImageView>(R.id.imgLoopMode)
        // Each call advances the mode one step and checks the new icon and the stored int; the
        // order is single, list, one-way, random, then single again.
        fun loopMode(icon: Int, mode: Int) {
            playing.click(R.id.imgLoopMode)
            assertEquals(icon, shadowOf(loop.drawable).createdFromResId)
            assertEquals(mode, prefs.getInt("loopMode", 0))
        }

        // Single (nothing saved yet) repeats the song.
        idle(450)
        assertEquals("Morning", service.title())
        assertTrue(service.isPlaying())
        playing.click(R.id.imgPlayPause)
        assertFalse(service.isPlaying())
        drag(playing.findViewById(R.id.sb), 300)
        assertEquals(300, service.getCurrentPlayingPosition())
        playing.click(R.id.imgPlayPause)
        assertTrue(service.isPlaying())

        // List: the last song's end wraps to the first.
        loopMode(R.mipmap.ic_loop_list, CoreService.LOOP_LIST)
        // Row 5 is "Sunny Day", the last song, so in list mode its end goes on to "City Lights",
        // the first.
        rows.row(5).performClick()
        assertEquals("Sunny Day", service.title())
        idle(400)
        assertEquals("City Lights", service.title())
        assertTrue(service.isPlaying())

        // One-way: the end of the list stops there.
        loopMode(R.mipmap.ic_loop_one_way, CoreService.LOOP_LIST_ONE_WAY)
        // Previous from the first song goes to the last one, "Sunny Day"; in one-way mode its end
        // leaves it current and stopped.
        playing.click(R.id.imgPrevious)
        assertEquals("Sunny Day", service.title())
        idle(400)
        assertEquals("Sunny Day", service.title())
        assertFalse(service.isPlaying())

        // Random: next is another song; then the cycle is back at single.
        loopMode(R.mipmap.ic_loop_random, CoreService.LOOP_RANDOM)
        playing.click(R.id.imgNext)
        // Only inequality is checked, because the random choice can be any other song.
        assertNotEquals("Sunny Day", service.title())
        assertTrue(service.isPlaying())
        loopMode(R.mipmap.ic_loop_single, CoreService.LOOP_SINGLE)
    }
}
