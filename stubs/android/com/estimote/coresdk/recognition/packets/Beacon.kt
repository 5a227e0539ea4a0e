// Stand-in for Estimote's beacon SDK (a device SDK, not served by the registries): one beacon packet
// as the radio reports it.
package com.estimote.coresdk.recognition.packets

import java.util.UUID

class Beacon(
    val proximityUUID: UUID,
    val major: Int,
    val minor: Int,
    /** Signal strength at one metre, in dBm. */
    val measuredPower: Int,
    /** Received signal strength, in dBm; 0 when unknown. */
    val rssi: Int
)
