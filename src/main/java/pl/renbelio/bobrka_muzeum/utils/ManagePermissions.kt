/*
 * Checks a fixed list of runtime permissions for one activity and, when any is missing, asks for
 * them. When checkPermissions returns false, a request or a settings dialog has been started, and
 * the outcome reaches the activity later. A system request answers through the request code given
 * here.
 */
package pl.renbelio.bobrka_muzeum.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class ManagePermissions(private val activity: Activity, private val list: List<String>, private val code: Int) {

    fun checkPermissions(): Boolean {
        if (isPermissionsGranted() != PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
            return false
        }
        return true
    }

    // Sum of the check results; zero only when every permission is granted
    private fun isPermissionsGranted(): Int {
        // GRANTED is 0 and DENIED is -1, so three permissions with one denied sum to -1 and the
        // check fails.
        var counter = 0
        for (p in list) {
            counter += ContextCompat.checkSelfPermission(activity, p)
        }
        return counter
    }

    private fun deniedPermission(): String {
        for (p in list) {
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_DENIED) return p
        }
        return ""
    }

    private fun requestPermissions() {
        val p = deniedPermission()
        // Only the first denied permission decides whether to show the settings dialog or the
        // system request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
            settingsAlert()
        } else {
            // Requests the whole list again, including permissions that are already granted.
            ActivityCompat.requestPermissions(activity, list.toTypedArray(), code)
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and OK opens the system app settings
     * with request code 11.
     */
    private fun settingsAlert() {
        try {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Need permission(s)")
            builder.setMessage("Some permissions are required to do the task.")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, id ->
                    val intent = Intent(Settings.ACTION_APPLICATION_SETTINGS)
                    ActivityCompat.startActivityForResult(activity, intent, 11, Bundle())
                }
                .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        } catch (e: Throwable) {
        }
    }
}
