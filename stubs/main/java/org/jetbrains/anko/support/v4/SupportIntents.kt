// Stand-in for the Anko library (org.jetbrains.anko): a small replacement written for this project,
// holding only the members of Anko that the app's code calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import org.jetbrains.anko.intentFor

/**
 * Starts activity T from this fragment with the pairs as intent extras.
 */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(intentFor(requireContext(), T::class.java, params))
}
