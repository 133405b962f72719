// Stand-in for the RxPermissions 2 library (com.tbruyelle.rxpermissions2): a small replacement
// written for this project, holding only the members of it that the app's code calls.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Runtime permission requests for an activity, answered as Observables.
 */
class RxPermissions(private val activity: FragmentActivity) {

    /**
     * Emits true at once when every permission is already granted. Otherwise asks the user (through
     * a headless fragment of the activity) and emits true only if every one of them is granted,
     * false if any is denied or the request is cancelled.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val allGranted = permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            emitter.onNext(true)
            emitter.onComplete()
        } else {
            requestFragment().request(arrayOf(*permissions), emitter)
        }
    }

    private fun requestFragment(): PermissionRequestFragment {
        val manager = activity.supportFragmentManager
        (manager.findFragmentByTag(FRAGMENT_TAG) as? PermissionRequestFragment)?.let { return it }
        val fragment = PermissionRequestFragment()
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss()
        return fragment
    }

    companion object {
        private const val FRAGMENT_TAG = "RxPermissions"
    }
}

/**
 * A fragment with no view that makes the system permission request and receives its answer.
 * Requests wait in order; each answer goes to the oldest waiting request for the same permissions.
 */
class PermissionRequestFragment : Fragment() {
    private val waiting = ArrayList<Pair<Array<String>, ObservableEmitter<Boolean>>>()

    internal fun request(permissions: Array<String>, emitter: ObservableEmitter<Boolean>) {
        waiting.add(permissions to emitter)
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val index = waiting.indexOfFirst { it.first.contentEquals(permissions) }
                .let { if (it == -1 && permissions.isEmpty()) 0 else it }
        if (index !in waiting.indices) return
        val emitter = waiting.removeAt(index).second
        // An empty answer means the request was cancelled, which counts as denied.
        emitter.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        emitter.onComplete()
    }

    companion object {
        /**
         * The request code this fragment asks with (the activity passes results back to the fragment
         * under it).
         */
        const val REQUEST_CODE = 0x5250
    }
}
