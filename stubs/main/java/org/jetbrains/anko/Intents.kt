// Stand-in for the Anko library (org.jetbrains.anko): a small replacement written for this project,
// holding only the members of Anko that the app's code calls.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Starts activity T with the pairs as intent extras.
 */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentFor(this, T::class.java, params))
}

/**
 * Starts service T.
 */
inline fun <reified T : Service> Context.startService(): ComponentName? =
        startService(Intent(this, T::class.java))

/**
 * Opens url in a browser; false when nothing can open it.
 */
fun Context.browse(url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * An intent for clazz carrying each pair as an extra of its value's type.
 */
@PublishedApi
internal fun intentFor(context: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, clazz)
    for ((key, value) in params) {
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Short -> intent.putExtra(key, value)
            is Byte -> intent.putExtra(key, value)
            is Char -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra \"$key\" has unsupported type ${value.javaClass.name}")
        }
    }
    return intent
}
