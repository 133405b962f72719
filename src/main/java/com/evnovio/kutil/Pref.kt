package com.evnovio.kutil

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The app's preferences file: "${packageName}_pref.xml", private to the app.
 */
private fun Context.prefs(): SharedPreferences =
        getSharedPreferences("${packageName}_pref.xml", Context.MODE_PRIVATE)

/**
 * Int, String, Long, Boolean and Float are stored as themselves, anything else as its JSON text.
 */
fun Context.savePref(key: String, value: Any) {
    val editor = prefs().edit()
    when (value) {
        is Int -> editor.putInt(key, value)
        is String -> editor.putString(key, value)
        is Long -> editor.putLong(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Float -> editor.putFloat(key, value)
        else -> editor.putString(key, gson.toJson(value))
    }
    editor.apply()
}

/**
 * Reads back what savePref stored under key, by the type of default; default when nothing is
 * stored.
 */
inline fun <reified T> Context.loadPref(key: String, default: T): T =
        readPref(this, key, default, object : TypeToken<T>() {}.type)

@PublishedApi
@Suppress("UNCHECKED_CAST")
internal fun <T> readPref(context: Context, key: String, default: T, type: Type): T {
    val prefs = context.prefs()
    if (!prefs.contains(key)) return default
    return when (default) {
        is Int -> prefs.getInt(key, default) as T
        is String -> prefs.getString(key, default) as T
        is Long -> prefs.getLong(key, default) as T
        is Boolean -> prefs.getBoolean(key, default) as T
        is Float -> prefs.getFloat(key, default) as T
        else -> prefs.getString(key, null)?.let { gson.fromJson<T>(it, type) } ?: default
    }
}
