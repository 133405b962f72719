/*
 * Lists the languages from R.array.languages in a RecyclerView and lets the user pick one. A tap
 * sets the locale on the resource configuration, saves the tapped index under "selectedLang" and
 * shows a restart notice. The adapter's first highlighted row comes from the current locale.
 * onCreate then replaces it with a stored index when one exists.
 */
package com.evnovio.oxygen6

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.evnovio.kutil.savePref
import com.evnovio.oxygen6.adapter.LanguageAdapter
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.Locale

class LanguageActivity : AppCompatActivity() {

    /**
     * Positions in this array must match the indices 0..2 used in the click handler.
     */
    internal val dataList: ArrayList<String> by lazy {
        val data = resources.getStringArray(R.array.languages)
        ArrayList(data.asList())
    }

    val adapter : LanguageAdapter by lazy {
        LanguageAdapter(dataList) {
            val conf = resources.configuration
            // Index mapping: 0 is English, 1 is "ru" and 2 is "pt". Any other index, such as 5,
            // falls back to English.
            when(it) {
                0 -> conf.setLocale(Locale.ENGLISH)
                1 -> conf.setLocale(Locale.Builder().setLanguage("ru").build())
                2 -> conf.setLocale(  Locale.Builder().setLanguage("pt").build())
                else ->  conf.setLocale(Locale.ENGLISH)
            }

            resources.updateConfiguration(resources.configuration,null)


            //store lang in SharedPreferences
            savePref("selectedLang", it)

            Toast.makeText(this,R.string.apply_after_restart_app,
                            Toast.LENGTH_SHORT).show()


        }.apply {
            // On API 24 and above the first entry of the locale list is used; older APIs read the
            // single locale field.
            val loc  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                       resources.configuration.locales[0]
                    } else {
                        resources.configuration.locale
                    }

             // This is the reverse of the click mapping. For example, "de" is not matched and
             // selects row 0.
             when(loc.language) {
                "en" -> selection = 0
                "ru" -> selection = 1
                "pt" -> selection = 2
                else -> selection = 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        // Reading adapter here creates it lazily, so the locale-based selection is set first.
        findViewById<RecyclerView>(R.id.rvContent).adapter=adapter

        //load selected language from SharedPreferences, -1 when none was saved
        val selectedLang = getSharedPreferences(packageName + "_pref.xml", MODE_PRIVATE)
                .getInt("selectedLang", -1)
        // The value -1 means nothing was stored, so the locale-based row stays selected.
        if (selectedLang != -1) {
            adapter.selection = selectedLang
        }
    }
}

/*
 * Subclasses Gson's TypeToken so the Int type argument is kept at runtime.
 */
class LanguageActivityOnCreateLoadPref1 : TypeToken<Int>() {

}

class LanguageActivityOnCreateLoadPref2 : TypeToken<Int>() {

}
