package com.evnovio.kutil

import android.content.res.Resources
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.webkit.URLUtil
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * The one Gson instance the app shares for reading and writing JSON.
 */
val gson: Gson = Gson()

private const val TAG = "kutil"

fun log(message: String) {
    Log.d(TAG, message)
}

/**
 * True when the text is a whole JSON object or array (no text, an empty text or a bare word is
 * not).
 */
fun String?.isJSON(): Boolean = this != null && try {
    JsonParser().parse(this).let { it.isJsonObject || it.isJsonArray }
} catch (e: JsonParseException) {
    false
}

/**
 * True for an http or https address with a well-formed host.
 */
fun isURL(url: String?): Boolean =
        URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches()

/**
 * The byte read as unsigned, 0..255.
 */
fun Byte.toUInt(): Int = toInt() and 0xFF

/**
 * Pixels for this many dp at the display density.
 */
val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
