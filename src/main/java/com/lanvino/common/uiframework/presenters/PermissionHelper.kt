package com.lanvino.common.uiframework.presenters

import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

/** Runs an action that needs a runtime permission, asking the user for it first when needed. */
class PermissionHelper {
    /**
     * Runs [doOnPermissionGranted] now if [permission] is held. Otherwise asks for it from the
     * activity in front, with [explanationText] shown when the user refused it before, and runs
     * [doOnPermissionGranted] or [doOnPermissionDenied] on the answer to [requestCode].
     */
    fun executeDependingOnPermission(
        permission: String,
        doOnPermissionGranted: () -> Unit,
        doOnPermissionDenied: () -> Unit,
        requestCode: Int,
        explanationText: String
    ) {
        if (ContextCompat.checkSelfPermission(BriaGraph.application, permission) == PackageManager.PERMISSION_GRANTED) {
            doOnPermissionGranted()
            return
        }
        val activity = AbstractActivity.getFocusedActivity()
        if (activity == null) {
            Log.w(TAG, "No activity to ask for $permission")
            doOnPermissionDenied()
            return
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, explanationText, Toast.LENGTH_LONG).show()
        }
        synchronized(sPending) { sPending[requestCode] = doOnPermissionGranted to doOnPermissionDenied }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    companion object {
        private const val TAG = "PermissionHelper"
        private val sPending = HashMap<Int, Pair<() -> Unit, () -> Unit>>()

        /** The user answered the request [requestCode]. */
        @JvmStatic
        fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            val actions = synchronized(sPending) { sPending.remove(requestCode) } ?: return
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                actions.first()
            } else {
                actions.second()
            }
        }
    }
}
