package com.evnovio.oxygen6

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.evnovio.oxygen6.entity.Album
import com.evnovio.oxygen6.entity.Artist
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.extension.asTimer
import com.evnovio.oxygen6.extension.extractPinyin
import com.evnovio.oxygen6.fragment.AlbumsFragment
import com.evnovio.oxygen6.fragment.ArtistsFragment
import com.evnovio.oxygen6.fragment.SongsFragment
import com.evnovio.oxygen6.media.MediaLibrary
import com.evnovio.oxygen6.widget.IndexBinder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration

/** The phone's music (src/test/resources/music, through the media library stand-in) and running what the app starts. */
abstract class LocalTestBase {
    private val frameMs = 10L
    // A start installs BugTracker as the JVM's crash handler: later tests get back the one they had.
    private val platformHandler = Thread.getDefaultUncaughtExceptionHandler()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("${app.packageName}_pref.xml", Context.MODE_PRIVATE)

    // CoreService.instance is static and would outlive a test's application: each run starts without it.
    private fun forgetService() = CoreService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun phone() {
        forgetService()
        MediaLibrary.install(File(javaClass.getResource("/music")!!.toURI()))
        // Frames wait for the clock: the playing screen's endless cover spin would otherwise run it on.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(frameMs))
    }

    @After
    fun stopPlaying() {
        CoreService.instance?.safePauseLocal()
        forgetService()
        Thread.setDefaultUncaughtExceptionHandler(platformHandler)
    }

    /** Runs the main looper and a frame, first letting ms of time pass. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + frameMs))

    /** Brings up the service the app asked for, as Android would. */
    fun runStartedService(): CoreService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(CoreService::class.java.name, intent.component!!.className)
        Robolectric.buildService(CoreService::class.java, intent).create().startCommand(0, 0)
        idle()
        return CoreService.instance!!
    }

    fun startService(): CoreService {
        CoreService.start(app) {}
        return runStartedService()
    }

    /** Opens the next activity of class cls the app started (others started before it are passed over). */
    fun <T : Activity> opened(cls: Class<T>): T {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("${cls.simpleName} not started")
            if (intent.component?.className == cls.name) return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
        }
    }

    fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get().also { idle() }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** The user drags the bar to a position and lets go. */
    fun drag(bar: SeekBar, to: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = to
        listener.onStopTrackingTouch(bar)
        idle()
    }

    /** Row position of a list, scrolled into view. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        // A reply may have changed the list after that frame: lay it out now.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).text(id) }

    inline fun <reified F : Fragment> MusicListActivity.page(): View =
            supportFragmentManager.fragments.first { it is F }.view!!
}

@RunWith(RobolectricTestRunner::class)
class LocalJobsTest : LocalTestBase() {

    @Test
    fun startAsksForStorageThenOpensHome() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        // Denied: a dialog that can't be cancelled offers the settings or exit.
        var welcome = open(WelcomeActivity::class.java)
        var request = shadowOf(welcome).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        var settings = shadowOf(app).nextStartedActivity
        while (settings.action == "android.content.pm.action.REQUEST_PERMISSIONS") settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(welcome.isFinishing)
        assertTrue(CoreService.instance == null)

        // Granted in the settings: on the way back the service starts, Bluetooth being off is told,
        // and the home screen opens.
        welcome = open(WelcomeActivity::class.java)
        request = shadowOf(welcome).lastRequestedPermission
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        do { settings = shadowOf(app).nextStartedActivity } while (settings.action != Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(welcome).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idle()
        runStartedService()
        assertEquals(app.getString(R.string.bluetooth_not_enabled), ShadowToast.getTextOfLatestToast())
        assertTrue(welcome.isFinishing)
        val home = opened(MainActivity::class.java)
        assertEquals("City Lights", home.text(R.id.tvTitle))
        assertEquals("88 Keys", home.text(R.id.tvDesc))
    }

    @Test
    fun libraryShowsSongsArtistsAndAlbums() {
        startService()
        val list = open(MusicListActivity::class.java)
        assertEquals(listOf("City Lights", "Evening", "Morning", "Anchor", "Sunny Day"),
                (list.page<SongsFragment>() as RecyclerView).texts(R.id.tvTitle))

        list.click(R.id.viewArtists)
        val artists = list.page<ArtistsFragment>()
        val indexer = artists.findViewById<LinearLayout>(R.id.lnIndexer)
        assertEquals(listOf("#", "A", "B", "C"), (0 until indexer.childCount).map { (indexer.getChildAt(it) as TextView).text.toString() })
        // A page whose view is made again gets its index bar again.
        val page = list.supportFragmentManager.fragments.first { it is ArtistsFragment }
        list.supportFragmentManager.beginTransaction().detach(page).commitNow()
        list.supportFragmentManager.beginTransaction().attach(page).commitNow()
        assertEquals(4, page.view!!.findViewById<LinearLayout>(R.id.lnIndexer).childCount)
        val artistRows = artists.findViewById<RecyclerView>(R.id.rvContent)
        assertEquals(listOf("88 Keys", "Aurora Lane", "Blue Harbor", "陈明"), artistRows.texts(R.id.tvName))
        assertEquals("#", artistRows.row(0).text(R.id.tvIndex))
        assertEquals(app.getString(R.string.fmt_songs_count, 2), artistRows.row(1).text(R.id.tvSongsCount))
        artistRows.row(1).findViewById<View>(R.id.clicker).performClick()
        var inner = opened(InnerMusicListActivity::class.java)
        assertEquals(listOf("Evening", "Morning"), inner.findViewById<RecyclerView>(R.id.rvContent).texts(R.id.tvTitle))

        list.click(R.id.viewAlbums)
        val albums = list.page<AlbumsFragment>() as RecyclerView
        assertEquals(listOf("First Light", "Night Drive", "晴天", "Tides"), albums.texts(R.id.tvTitle))
        albums.row(3).performClick()
        inner = opened(InnerMusicListActivity::class.java)
        assertEquals("Tides", inner.text(R.id.tvTitle))
        assertEquals(listOf("Anchor"), inner.findViewById<RecyclerView>(R.id.rvContent).texts(R.id.tvTitle))
    }

    @Test
    fun searchFiltersPlaysAndKeepsHistory() {
        val service = startService()
        var search = open(SearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.etKeyword)
        val rows = search.findViewById<RecyclerView>(R.id.rvContent)
        for (key in listOf("MORN", "light", "MORN")) {
            field.setText(key)
            assertEquals(listOf(if (key == "light") "City Lights" else "Morning"), rows.texts(R.id.tvTitle))
            rows.row(0).performClick()
            idle()
            assertTrue(service.isPlaying())
            assertEquals(if (key == "light") "City Lights" else "Morning", service.currentPlaying!!.title)
            opened(PlayingActivity::class.java)
        }
        // The last pick moved its keyword to the top; an emptied field shows the history again.
        field.setText("")
        assertEquals(listOf("MORN", "light"), rows.texts(R.id.tvTitle))
        rows.row(1).findViewById<View>(R.id.imgDelete).performClick()
        idle()
        assertEquals(listOf("MORN"), rows.texts(R.id.tvTitle))

        search = open(SearchActivity::class.java)
        assertEquals(listOf("MORN"), search.findViewById<RecyclerView>(R.id.rvContent).texts(R.id.tvTitle))
    }

    @Test
    fun settingsShowVersionAndRussianAppliesOnNextStart() {
        val settings = open(SettingsActivity::class.java)
        assertEquals(app.getString(R.string.fmt_version, "1.0"), settings.text(R.id.tvVersion))
        settings.click(R.id.tvLanguage)
        val language = opened(LanguageActivity::class.java)
        val rows = language.findViewById<RecyclerView>(R.id.rvContent)
        assertEquals("Русский", rows.row(1).text(R.id.tvTitle))
        rows.row(1).performClick()
        assertEquals(1, prefs.getInt("selectedLang", -1))
        assertEquals(app.getString(R.string.apply_after_restart_app), ShadowToast.getTextOfLatestToast())

        // The next start (English again until the saved choice is applied) shows Russian.
        RuntimeEnvironment.setQualifiers("en")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        open(WelcomeActivity::class.java)
        runStartedService()
        assertEquals("Плеер", opened(MainActivity::class.java).text(R.id.tvPlayer))
    }

    @Test
    fun rulesUnderTheLibraryAndPlayback() {
        // Index keys: letters kept, Chinese as pinyin initials, anything else marked with "*".
        assertEquals("cmAb", "陈明Ab".extractPinyin())
        assertEquals("*8* K", "8 K".extractPinyin())
        assertEquals(listOf("88", "aurora", "Blue", "陈明"),
                listOf(Artist("陈明"), Artist("Blue"), Artist("88"), Artist("aurora")).sorted().map { it.name })
        val a = Artist("x")
        assertEquals(listOf("Night", "晴天", "Tides"), listOf(Album("Tides", a), Album("Night", a), Album("晴天", a)).sorted().map { it.name })

        assertEquals("00:00", 999L.asTimer())
        assertEquals("01:05", 65000L.asTimer())
        assertEquals("01:02:05", 3725000L.asTimer())

        // Ends of the playing list: a user's next wraps even one-way, previous wraps from the first.
        val service = startService()
        service.loopMode = CoreService.LOOP_LIST_ONE_WAY
        service.currentPlaying = service.currentPlayingList.last()
        service.shuffle(true, true)
        assertEquals("City Lights", service.currentPlaying!!.title)
        service.shuffle(false, false)
        assertEquals("Sunny Day", service.currentPlaying!!.title)
        // A single song only restarts, whichever the mode.
        service.loopMode = CoreService.LOOP_RANDOM
        service.currentPlayingList.retainAll(listOf(service.currentPlaying))
        service.shuffle(true, true)
        assertEquals("Sunny Day", service.currentPlaying!!.title)
        assertTrue(service.isPlaying())

        // A song, with its artist and album, can be serialized (as an intent's extra is).
        val song = service.currentPlaying!!
        val bytes = ByteArrayOutputStream().apply { ObjectOutputStream(this).writeObject(song) }.toByteArray()
        val copy = ObjectInputStream(bytes.inputStream()).readObject() as Music
        assertEquals(song, copy)
        assertEquals(song.coverUri, copy.coverUri)
        assertEquals(0, copy.artist.compareTo(song.artist))

        // A file the player can't read is told, and nothing plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MediaLibrary.tracks[0].file.path), IOException("unreadable"))
        service.currentPlaying = service.musicList[0]
        assertEquals(app.getString(R.string.cannot_play_this_file), ShadowToast.getTextOfLatestToast())
        assertFalse(service.isPlaying())

        // An index strip with no rows yet takes no touch.
        val strip = LinearLayout(app).also { IndexBinder(it, emptyList()) {} }
        assertFalse(strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)))
    }
}
