/*
 * Settings screen with a row that opens the language picker and a line showing the installed
 * version name through the fmt_version string.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.startActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        tvLanguage.setOnClickListener { startActivity<LanguageActivity>() }
        // The version name comes from the package manager's record for this app's own package.
        tvVersion.text = getString(R.string.fmt_version,
                packageManager.getPackageInfo(packageName, 0).versionName)
    }

}
