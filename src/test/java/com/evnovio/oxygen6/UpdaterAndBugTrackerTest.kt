/*
 * Tests the update check that runs when MainActivity starts and the crash-log upload that runs
 * when WelcomeActivity starts, against an AppManageServer serving a single App record and routed
 * into the JVM. Each test serves a version code computed from the installed package, so the result
 * does not depend on the build's own number. Every action is followed by settle(), which waits for
 * the app's http threads and then runs the main looper. tearDown stops the server, clears the
 * route and restores the default crash handler, so no test leaves state behind for the next.
 */
package com.evnovio.oxygen6

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.evnovio.kutil.gson
import com.evnovio.oxygen6.server.App
import com.evnovio.oxygen6.server.AppManageServer
import com.evnovio.updater.Bug
import com.evnovio.updater.Updater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread
import com.evnovio.updater.R as UpdaterR

/** J3 (update check from MainActivity) and J2 (crash upload at start) against the app-manage stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdaterAndBugTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Package info of the app under test; served versions are set one above it or equal to it.
     */
    private val installed = Updater.getPackageInfo(app)
    /**
     * A getter, so the file is looked up again on every access.
     */
    private val bugFile get() = File(app.cacheDir, "BUG.log")
    /**
     * Read when the test class is built, before any test replaces the handler, so tearDown can
     * restore it.
     */
    private val platformHandler = Thread.getDefaultUncaughtExceptionHandler()
    private var server: AppManageServer? = null

    @After
    fun tearDown() {
        server?.stop()
        AppManageServer.clearJvmRoute()
        // Without this, the no-op handler set by the crash test would stay in place for every
        // later test in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler)
    }

    /**
     * Stops any earlier server before starting its replacement, so a test can change what is
     * served partway through; the record's name is "9.9" and its notes are "Faster pairing".
     */
    private fun serve(versionCode: Int, url: String = "https://updates.example/oxygen6.apk", disable: Boolean = false) {
        server?.stop()
        server = AppManageServer.start(listOf(
                App(app.packageName, versionCode, "9.9", "Faster pairing", url, disable))).routeJvm()
    }

    // Idles the main looper until the app's http threads are back in their pool (so each callback
    // has been posted and run) and until holds; bounded.
    private fun settle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(50)
            // A kutil-http thread counts as busy when its stack has no getTask frame, that is,
            // when it is not parked in the pool waiting for work; the looper is idled after this
            // sample, so a callback posted just before it still runs.
            val busy = Thread.getAllStackTraces().any { (t, stack) ->
                t.name == "kutil-http" && stack.none { it.methodName == "getTask" }
            }
            shadowOf(Looper.getMainLooper()).idle()
        } while ((busy || !until()) && System.currentTimeMillis() < end)
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startWelcome() {
        // The permission is granted before the activity is built, so its start-up sees it as
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        settle()
    }

    /**
     * A dialog only counts while it is showing; a dismissed one left over from an earlier start
     * yields null.
     */
    private fun updateDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun awaitDialog(): AlertDialog {
        settle { updateDialog() != null }
        // Throws if no dialog showed up within settle's 20 s limit.
        return updateDialog()!!
    }

    @Test
    fun newerVersionOpensDownloadAndIgnoredVersionIsNotOfferedAgain() {
        serve(installed.versionCode + 1)
        val main = startMain()
        val dialog = awaitDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Faster pairing"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Pulls started activities one by one until the ACTION_VIEW one; first() throws if none
        // was started.
        val browse = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://updates.example/oxygen6.apk", browse.dataString)

        startMain()
        // The neutral button ignores this version: the next start, with the same version still
        // served, shows no dialog.
        awaitDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle()
        startMain()
        settle()
        assertNull(updateDialog())
    }

    @Test
    fun badUrlToastsDisableClosesAndSameVersionShowsNothing() {
        // A url that cannot be parsed makes the positive button show a toast instead of starting a
        // browser.
        serve(installed.versionCode + 1, url = "not a link")
        val main = startMain()
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(app.getString(UpdaterR.string.updater_app_url_err), ShadowToast.getTextOfLatestToast())
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })

        // A newer version marked disabled finishes the activity and shows no dialog; the same
        // version code as installed does neither.
        serve(installed.versionCode + 1, disable = true)
        val disabled = startMain()
        settle { disabled.isFinishing }
        assertTrue(disabled.isFinishing)
        assertNull(updateDialog())

        serve(installed.versionCode)
        val current = startMain()
        settle()
        assertNull(updateDialog())
        assertFalse(current.isFinishing)
    }

    @Test
    fun crashIsUploadedAtNextStartAndFileCleared() {
        serve(installed.versionCode)
        // The platform's own crash handler, which BugTracker hands on to
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        startWelcome()
        // join() returns only after the thread has died and the handler has run, so the crash file
        // is already written when it is read.
        thread { throw IllegalStateException("boom in playback") }.join()
        assertTrue(bugFile.readText().contains("boom in playback"))

        // The second start uploads the saved crash; the trace is checked only by its prefix, and
        // the file is emptied rather than deleted.
        startWelcome()
        settle { server!!.reports.isNotEmpty() }
        val report = server!!.reports.single()
        assertEquals(mapOf("model" to Build.MODEL, "os" to "Android", "osVersion" to Build.VERSION.RELEASE,
                "packageName" to app.packageName, "appVersionName" to installed.versionName,
                "appVersionCode" to "${installed.versionCode}"), report - "trace")
        assertTrue(report["trace"]!!.startsWith("java.lang.IllegalStateException: boom in playback"))
        assertEquals("", bugFile.readText())
    }

    @Test
    fun crashOfOtherVersionIsDroppedAndFailedUploadKeepsIt() {
        serve(installed.versionCode)
        // Writes one Bug as JSON under the given version code and returns that JSON so it can be
        // compared later.
        fun saveBug(code: Int) = gson.toJson(Bug("m", "15", app.packageName, "v", code, "trace")).also { bugFile.writeText(it) }

        // A crash saved under a different version code is cleared and never sent.
        saveBug(installed.versionCode + 1)
        startWelcome()
        assertEquals("", bugFile.readText())
        assertTrue(server!!.reports.isEmpty())

        // The stand-in goes away while the JVM still routes to it: the upload is refused.
        server!!.stop()
        val saved = saveBug(installed.versionCode)
        startWelcome()
        // After the refused upload the file still holds exactly the JSON that was saved.
        assertEquals(saved, bugFile.readText())
    }
}
