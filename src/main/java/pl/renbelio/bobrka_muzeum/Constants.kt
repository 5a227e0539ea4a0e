/*
 * Holds app-wide settings in one object. Constants hold fixed keys, request codes, endpoints and
 * HTML wrappers. Mutable vars such as language, coordinates, track list and quest flags can be
 * read and overwritten by any class at runtime. A value written by one component is seen by every
 * later reader.
 */
package pl.renbelio.bobrka_muzeum

import android.Manifest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import pl.renbelio.bobrka_muzeum.models.PointArray

object Constants {

// default settings
const val MY_PERMISSION_ACCESS_FINE_LOCATION = 10
const val CONTENT_ID = "a.wdawdaw7w>&&Mc)fqcZ"
const val IS_LANG_SI = "a.wl=)O3ouj77w>&&Mc)fqcZ"
var RETROFIT_APP_ID = "30"
const val URI = "https://museum.example/"
var DOWNLOAD_URL = "https://203.0.113.10/storage/audioguide/"
const val CHANNEL_ID = "Muzeum - Skansen Testowy"
const val CHANNEL_NAME = "Audioprzewodnik"
const val RENBELIO_URI_RODO = "https://www.guide-maker.example/rodo"
const val RENBELIO_URI = "https://www.guide-maker.example"
const val CONTENT_V = "a.wlouj77w>&&Mc)fqcZ"
const val WEB_VIEW_FONT_SIZE = 40
const val web_map_url = "https://guide-maker.example/developer/museum/index.html"
/**
 * Coordinate vars start at 0.0 and keep that value until some component writes a location.
 */
var currentLat = 0.0
var currentLon = 0.0
var latStartPos = 0.0
var lngStartPos = 0.0
var isCenter = true
/**
 * customHtmlStart and customHtmlEnd wrap an HTML fragment in a page whose viewport meta scales it
 * to the device width.
 */
const val customHtmlStart = "<HTML><HEAD><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, shrink-to-fit=no\"></HEAD><BODY>"
const val customHtmlEnd = "</BODY></HTML>"
const val permissionsRequestCode = 123


const val RETROFIT_LIST = "a.wd45y5w7w>&&Mc)fqcZ"
var RETROFIT_POST_URL = "https://203.0.113.10:8000/"
const val RETROFIT_POST_HEADER = "Body: x-www-form-urlencoded"
const val RETROFIT_POST_NAME = "renbelio"

var currentLang = "pl"
val listPermissions =
    listOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
/**
 * Starts empty and is replaced as a whole, since its type is a read-only List.
 */
var listOfTracks: List<PointArray> = ArrayList()
var contentFolder = ""
//google map
var ZOOM: Float? = 17f
var QUEST_MAX_POINT = 5
var QUEST_MIN_POINT = 3
/**
 * RecyclerTrackAdapter reads this to decide whether item lock state changes row backgrounds and
 * clickability.
 */
var HAVE_QUEST = false
var INFO : String? = null
var QRCODE = ""
var QRLOCKTIME = 24
var ISBEACON = 0
var ISQRUNLOCK = 0
/**
 * The "m:ss" pattern gives minute-of-hour and two-digit seconds, so minutes wrap after 59.
 */
val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault() )
}
