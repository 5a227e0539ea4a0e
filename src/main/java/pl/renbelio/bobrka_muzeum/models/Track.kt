/*
 * Describes one track as parsed by Gson from JSON, with every annotated field nullable so missing
 * keys leave null. Its points arrive nested under the "pointArray" key and are parsed into
 * PointArray objects in the same pass.
 */
package pl.renbelio.bobrka_muzeum.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Track {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("flag")
    @Expose
    var flag: String? = null

    /**
     * Kept as the raw string from JSON; nothing here parses it into a date.
     */
    @SerializedName("last_modified")
    @Expose
    var lastModified: String? = null

    @SerializedName("subsection")
    @Expose
    var subsection: Int? = null

    @SerializedName("subsection_name")
    @Expose
    var subsection_name: String? = null

    @SerializedName("info")
    @Expose
    var info: String? = null

    @SerializedName("qr_code")
    @Expose
    var qrCode: String? = null

    @SerializedName("unlock_time")
    @Expose
    var unlockTime: Int? = null

    /**
     * Null when the key is missing and an empty list when the JSON array is empty, so callers
     * handle both cases.
     */
    @SerializedName("pointArray")
    @Expose
    var pointArray: List<PointArray>? = null

    @SerializedName("have_beacon")
    @Expose
    var haveBeacon: Int? = null

    @SerializedName("have_quest")
    @Expose
    var haveQuest: Int? = null

    /**
     * Held as an Int, like the other flags here, rather than a Boolean.
     */
    @SerializedName("is_qr_lock")
    @Expose
    var isQrLock: Int? = null

    @SerializedName("startLat")
    @Expose
    var startLat: Double? = null

    @SerializedName("startLon")
    @Expose
    var startLon: Double? = null

    @SerializedName("zoom")
    @Expose
    var zoom: Int? = null

    @SerializedName("position")
    @Expose
    var position: Int? = null
}
