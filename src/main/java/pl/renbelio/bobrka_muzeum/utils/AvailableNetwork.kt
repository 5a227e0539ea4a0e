/*
 * Reports whether the device has a connected network. It asks the system connectivity service for
 * the active network and checks that one exists and is connected.
 */
package pl.renbelio.bobrka_muzeum.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

class AvailableNetwork {

    /**
     * True when the device has a connected network.
     */
    fun verifyAvailableNetwork(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
