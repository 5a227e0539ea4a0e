// Stand-in for Estimote's beacon SDK (a device SDK, not served by the registries): the proximity of
// a beacon worked out from its signal.
package com.estimote.coresdk.observation.region

import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon
import kotlin.math.pow

object RegionUtils {

    fun computeProximity(beacon: Beacon): Proximity {
        if (beacon.rssi == 0) return Proximity.UNKNOWN
        // distance in metres by the log-distance path loss model, free space (exponent 2)
        val distance = 10.0.pow((beacon.measuredPower - beacon.rssi) / 20.0)
        return when {
            distance < 0.5 -> Proximity.IMMEDIATE
            distance < 3.0 -> Proximity.NEAR
            else -> Proximity.FAR
        }
    }
}
