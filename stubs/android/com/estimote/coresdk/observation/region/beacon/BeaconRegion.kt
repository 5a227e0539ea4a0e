// Stand-in for Estimote's beacon SDK (a device SDK, not served by the registries): a region of
// beacons; a null major or minor matches any.
package com.estimote.coresdk.observation.region.beacon

import com.estimote.coresdk.recognition.packets.Beacon
import java.util.UUID

data class BeaconRegion(val identifier: String, val proximityUUID: UUID?, val major: Int?, val minor: Int?) {

    fun matches(beacon: Beacon) = (proximityUUID == null || proximityUUID == beacon.proximityUUID) &&
        (major == null || major == beacon.major) && (minor == null || minor == beacon.minor)
}
