/*
 * Startup screen that applies a saved language choice and then requests read access to external
 * storage. If access is granted, it initialises the bug tracker and starts CoreService. The
 * service's callback warns when Bluetooth is off, opens MainActivity and finishes. If access is
 * denied, a dialog that cannot be dismissed offers the app's settings or exit.
 */
package com.evnovio.oxygen6

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.evnovio.kutil.context.TransparentActivity
import com.evnovio.updater.BugTracker
import com.google.gson.reflect.TypeToken
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_welcome.*

import org.jetbrains.anko.bluetoothManager
import org.jetbrains.anko.startActivity

import java.util.Locale

class WelcomeActivity : TransparentActivity() {

    /**
     * Built once and reused across denials; because it cannot be cancelled, the user must pick
     * either settings or exit.
     */
    internal val permissionDeniedDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.permission_denied)
                .setMessage(R.string.permissions_denied_desc2)
                .setPositiveButton(R.string.goto_settings, { _, _ ->
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package URI opens the details screen for this app, where the permission
                    // can be granted; coming back from it checks the permission again.
                    intent.data = android.net.Uri.parse("package:" + packageName)
                    startActivityForResult(intent, REQUEST_SETTINGS)
                })
                .setNegativeButton(R.string.exit, { _, _ -> finish() })
                .setCancelable(false)
        builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // lang
        val sp = getSharedPreferences("${packageName}_pref.xml", Context.MODE_PRIVATE)
        // A value of -1 means no saved choice and keeps the system locale; 1 selects Russian, 2
        // selects Portuguese and any other value selects English.
        val lang = sp.getInt("selectedLang", -1)
        if (lang != -1) {
            val config = resources.configuration
            config.setLocale(when (lang) {
                1 -> Locale.Builder().setLanguage("ru").build()
                2 -> Locale.Builder().setLanguage("pt").build()
                else -> Locale.ENGLISH
            })
            // config is the same object as resources.configuration, so the locale set above is the
            // one applied here.
            resources.updateConfiguration(resources.configuration, null)
        }

        // Posting with no delay queues the permission check behind onCreate on the main thread;
        // the isDestroyed guard covers the activity closing in between.
        findViewById<View>(android.R.id.content).let {
            (it as? ViewGroup)?.getChildAt(0)
        }?.postDelayed({
            if (isDestroyed) return@postDelayed
            checkPermissionsAndStart()
        }, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTINGS) checkPermissionsAndStart()
    }

    private fun checkPermissionsAndStart() {
        // The subscriber receives true when the permission is granted.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
            if (it) {
                BugTracker(this).apply { initAndCommit() }
                CoreService.start(this, {
                    // Bluetooth being off only produces a toast, and MainActivity opens anyway.
                    if (bluetoothManager.adapter?.isEnabled != true) {
                        Toast.makeText(this, R.string.bluetooth_not_enabled, Toast.LENGTH_SHORT).show()
                    }
                    startActivity<MainActivity>()
                    finish()
                })
            } else {
                // Avoids calling show again on a dialog that is already on screen.
                if (permissionDeniedDialog.isShowing && !isDestroyed) return@subscribe
                pb.visibility = View.VISIBLE
                permissionDeniedDialog.show()
            }
        }
    }

    companion object {
        private const val REQUEST_SETTINGS = 1
    }
}

/*
 * Declares a private Gson type token that captures the Int type.
 */
private class WelcomeActivityLoadPrefToken1 : TypeToken<Int>() {}

private class WelcomeActivityLoadPrefToken2 : TypeToken<Int>() {}
