// Stand-in for Estimote's beacon SDK (a device SDK, not served by the registries).
package com.estimote.coresdk.observation.utils

enum class Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }
