// Stand-in for the Anko library (org.jetbrains.anko): a small replacement written for this project,
// holding only the members of Anko that the app's code calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/**
 * Shows the string resource as a short toast.
 */
fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
