// Stand-in for Estimote's beacon SDK (a device SDK, not served by the registries). There is no radio
// here: the beacons that the device reports are those in BeaconManager.reported, and ranging hands
// the listener those of the region once every scan period, on the main thread.
package com.estimote.coresdk.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon

class BeaconManager(context: Context) {

    interface BeaconRangingListener {
        fun onBeaconsDiscovered(region: BeaconRegion?, beacons: MutableList<Beacon>?)
    }

    interface ServiceReadyCallback {
        fun onServiceReady()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val ranging = HashMap<BeaconRegion, Runnable>()
    private var listener: BeaconRangingListener? = null
    private var scanPeriodMillis = 1000L
    private var waitTimeMillis = 0L

    fun setForegroundScanPeriod(scanPeriodMillis: Long, waitTimeMillis: Long) {
        this.scanPeriodMillis = scanPeriodMillis
        this.waitTimeMillis = waitTimeMillis
    }

    fun setRangingListener(listener: BeaconRangingListener) {
        this.listener = listener
    }

    fun connect(callback: ServiceReadyCallback) {
        handler.post { callback.onServiceReady() }
    }

    fun startRanging(region: BeaconRegion) {
        stopRanging(region)
        val scan = object : Runnable {
            override fun run() {
                listener?.onBeaconsDiscovered(region, reported.filter { region.matches(it) }.toMutableList())
                handler.postDelayed(this, scanPeriodMillis + waitTimeMillis)
            }
        }
        ranging[region] = scan
        handler.postDelayed(scan, scanPeriodMillis)
    }

    fun stopRanging(region: BeaconRegion) {
        ranging.remove(region)?.let { handler.removeCallbacks(it) }
    }

    fun disconnect() {
        ranging.keys.toList().forEach { stopRanging(it) }
    }

    companion object {
        /** The beacons in the device's range. */
        val reported: MutableList<Beacon> = ArrayList()
    }
}
