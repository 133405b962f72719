// Stand-in for the Anko library (org.jetbrains.anko): a small replacement written for this project,
// holding only the members of Anko that the app's code calls.
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Sets the image from a drawable resource. An ImageView does not keep the resource id, so it
 * cannot be read back.
 */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("ImageView.imageResource can only be set")
    set(value) = setImageResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * The descendant view with this id, as T.
 */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
