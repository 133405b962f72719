/*
 * The start command (see README): runs the app in its host, Robolectric, as Android would. It is not a
 * test (surefire runs it only when asked with -Dtest=StartApp). The phone holds the music of the folder
 * -Dmusic names (media library stand-in), the speaker stand-in is in range (-Dusb names the folder on its
 * USB stick, -Dstations its receivable FM stations) and the app-manage server stand-in answers the app.
 * WelcomeActivity starts first, the user grants the storage permission, and every service and activity
 * the app starts is brought up in turn; each screen's texts are printed and drawn to target/screens/.
 */
package com.evnovio.oxygen6.host

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnovio.oxygen6.CoreService
import com.evnovio.oxygen6.WelcomeActivity
import com.evnovio.oxygen6.media.MediaLibrary
import com.evnovio.oxygen6.server.AppManageServer
import com.evnovio.oxygen6.speaker.Speaker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
    private var shown = 0
    private val dialogs = HashSet<Dialog>()

    @Test
    fun start() {
        MediaLibrary.install(File(System.getProperty("music") ?: "src/test/resources/music"))
        val server = AppManageServer.start(File(System.getProperty("apps") ?: "stubs/test/resources/appmanage/apps.json")).routeJvm()
        val speaker = Speaker.inRange()
        System.getProperty("usb")?.let { speaker.usb.folder = File(it) }
        System.getProperty("stations")?.let { list -> speaker.fm.stations = list.split(",").map { it.trim().toDouble() } }
        try {
            var activity: Activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            settle()
            show(activity)
            // The user answers the app's storage permission request with "allow".
            shadowOf(activity).lastRequestedPermission?.let {
                shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions,
                        IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            repeat(8) {
                settle()
                shadowOf(app).nextStartedService?.let {
                    Robolectric.buildService(CoreService::class.java, it).create().startCommand(0, 0)
                    settle()
                }
                val intent = generateSequence { shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity }
                        .firstOrNull { it.component != null } ?: return
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, intent).setup().get()
                settle()
                show(activity)
            }
        } finally {
            server.stop()
            AppManageServer.clearJvmRoute()
        }
    }

    /** Lets the app's background work (Bluetooth, network, timers) answer for a while. */
    private fun settle() {
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== Screen ${++shown}: $name")
        println(texts(activity.window.decorView).joinToString(" | "))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && dialogs.add(it) }?.let { println("dialog: " + texts(it.window!!.decorView).joinToString(" | ")) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(screens, "$shown-$name.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("drawn: $png")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
