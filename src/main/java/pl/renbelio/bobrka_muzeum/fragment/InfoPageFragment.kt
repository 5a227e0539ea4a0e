/*
 * Shows the museum's info page: HTML text from Constants.INFO in a web view, a button that opens
 * Constants.URI, a satellite map centred on the start position with one marker, and, when a quest
 * exists, the user's points and a reset button. onViewCreated builds everything, and the map is
 * driven asynchronously through getMapAsync. Once the map is ready, showPoint adds the marker, and
 * the marker's snippet feeds the navigation intent. Lifecycle callbacks pass the events on to
 * mapView, so they depend on onViewCreated having assigned it first. onShown rebuilds the quest
 * section from preferences and calls itself again after a reset.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R

class InfoPageFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_info

    /**
     * Assigned in onViewCreated, and every lifecycle forwarder below reads it, so none of them may
     * run before the view exists.
     */
    private lateinit var mapView: MapView
    private lateinit var link: Button
    /**
     * Connected in onViewCreated and disconnected in onDestroyView.
     */
    private var apiClient: GoogleApiClient? = null

    /**
     * Because getInfoWindow returns null, the map keeps its default frame and asks getInfoContents
     * only for the inner view.
     */
    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once per adapter with no parent and reused for every marker; only the title
         * text changes between calls.
         */
        private val markerView = this@InfoPageFragment.activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View {
            val title = markerView.findViewById<TextView>(R.id.title)
            title.text = marker.title
            return markerView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openWeb(view)

        // The font-colour tag is removed from INFO before it is shown; if INFO is null, the web
        // view is left uninitialised.
        Constants.INFO?.let { initWebView(requireView().findViewById(R.id.infoWebView),requireContext(), it.replace("<font color=\"#333333\">", "")) }

        mapView = view.findViewById(R.id.infoMapView)
        // The saved state must reach mapView.onCreate before getMapAsync is called.
        mapView.onCreate(savedInstanceState)
        try {
            // Initialisation failures are printed and then ignored, so setup carries on.
            MapsInitializer.initialize(this.activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        apiClient = GoogleApiClient.Builder(activity!!.applicationContext)
                .addApi(LocationServices.API).build()
        apiClient!!.connect()

        mapView.getMapAsync {
            it.isMyLocationEnabled = false
            it.mapType = GoogleMap.MAP_TYPE_SATELLITE
            it.uiSettings.isMapToolbarEnabled = false
            it.uiSettings.isZoomControlsEnabled = false
            it.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

            try {
                // A zoom below 5 means no useful zoom has been set yet, so Constants.ZOOM is used;
                // otherwise the current zoom is kept, for example 15 stays 15. A bearing of 360
                // degrees faces north.
                it.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                        .zoom(if (it.cameraPosition.zoom < 5f) Constants.ZOOM!! else it.cameraPosition.zoom)
                        .bearing(360f)
                        .build()))
            } catch (e: Error) {
                // Both fallbacks ignore the current camera and always use Constants.ZOOM.
                it.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                        .zoom(Constants.ZOOM!!)
                        .bearing(360f)
                        .build()))
            } catch (e: Exception) {
                it.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(LatLng(Constants.latStartPos, Constants.lngStartPos))
                        .zoom(Constants.ZOOM!!)
                        .bearing(360f)
                        .build()))
            }
            // The marker is added only after the camera move has been started.
            showPoint(it)
            // Tapping the info window starts Google Maps navigation to the marker's coordinates
            it.setOnInfoWindowClickListener {
                // The snippet holds "lat, lng" as written by showPoint, so the navigation target
                // is the start coordinates.
                val gmmIntentUri = Uri.parse("google.navigation:q=" + it.snippet)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                ContextCompat.startActivity(this.context!!, mapIntent, null)
            }
        }
    }

    /**
     * Draws the marker drawable into an 80x100 bitmap and adds it at the start position. Any
     * Throwable is swallowed, so a failed decode simply leaves the map with no marker.
     */
    internal fun showPoint(mMap: GoogleMap) {
        try {
            val bmp = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint()
            paint.textSize = 45f
            paint.color = Color.BLACK
            val options = BitmapFactory.Options()
            options.inMutable = true
            // The image is scaled to 100x100 and drawn at x = -10, so only columns 10 to 89 fit on
            // the 80-wide canvas, which trims 10 pixels from each side.
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.mapmarker, options), 100, 100, true), -10f, 0f, paint)
            // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the coordinate.
            mMap.addMarker(MarkerOptions().position(LatLng(Constants.latStartPos, Constants.lngStartPos))
                    .title(getString(R.string.app_full_name))
                    .snippet(Constants.latStartPos.toString() + ", " + Constants.lngStartPos.toString())
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    .anchor(0.5f, 1.0f))
        } catch (ignored: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        // The map needs these lifecycle events to draw and to release resources.
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        apiClient?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map is destroyed with the fragment, later than apiClient, which is released with the
        // view.
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * If no app can handle the URI, the tap does nothing.
     */
    private fun openWeb(view: View) {
        link = view.findViewById(R.id.infoMoreButton)
        link.setOnClickListener {
            val webpage = Uri.parse(Constants.URI)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            try {
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Example: 4 tracks with havePuzzle == 1 and a QUEST_MAX_POINT of 3 give a maximum of 12.
     */
    private fun getMaxPointCount(): Int {
        return Constants.listOfTracks.filter { it.havePuzzle == 1 }.size * Constants.QUEST_MAX_POINT
    }

    /**
     * Only does work when HAVE_QUEST is set. Any Throwable, such as requireView failing before the
     * view exists, is swallowed.
     */
    override fun onShown(position: Int) {
        try {
            if (Constants.HAVE_QUEST) {
                requireView().findViewById<LinearLayout>(R.id.info_fragment_quest).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.info_fragment_quest_instruction).text = "Za prawidłową odpowiedż za pierwszym razem dostaniesz ${Constants.QUEST_MAX_POINT} punktów, " +
                        "prawidłowa odpowiedz za drugim razem ocenia się w ${Constants.QUEST_MIN_POINT} punkty, brak odpowiedzi 0 punktów. " +
                        "Maksymalna ilość punktów ${getMaxPointCount()}"
                // Points are stored under a key suffixed with contentFolder, so each content set
                // has its own total; a missing key shows "0".
                requireView().findViewById<TextView>(R.id.info_fragment_quest_user_points).text = preferences.run {
                    if (this.has("USER_POINTS${Constants.contentFolder}")) this.getInt("USER_POINTS${Constants.contentFolder}").toString() else "0"
                }
                // Reset clears all quest answers and progress, then reloads the current track's points
                requireView().findViewById<Button>(R.id.info_fragment_quest_reset).setOnClickListener {
                    // Only answer slots 0 to 2 are cleared here.
                    preferences.removeCorrectAnswer(0)
                    preferences.removeCorrectAnswer(1)
                    preferences.removeCorrectAnswer(2)
                    preferences.removeAnswer1(0)
                    preferences.removeAnswer1(1)
                    preferences.removeAnswer1(2)
                    preferences.removeAnswer2(0)
                    preferences.removeAnswer2(1)
                    preferences.removeAnswer2(2)
                    // Because both keys carry the contentFolder suffix, the reset affects only the
                    // current content.
                    preferences.remove("unlock_point${Constants.contentFolder}")
                    preferences.remove("USER_POINTS${Constants.contentFolder}")
                    // The stored list is searched for the track whose id matches the saved
                    // CONTENT_ID, and its points, sorted by lp, replace listOfTracks.
                    preferences.getRetrofit(Constants.RETROFIT_LIST).forEach {
                        if(it.id == preferences.getInt(Constants.CONTENT_ID)) {
                            // A matching track without a pointArray ends the handler here.
                            Constants.listOfTracks = it.pointArray?.sortedBy { it.lp } ?: return@setOnClickListener
                        }
                    }
                    // Each point's position is set again so that it matches its index in the newly
                    // sorted list.
                    for (position in 0 until Constants.listOfTracks.size) {
                        Constants.listOfTracks[position].position = position
                    }
                    // Here position is onShown's parameter, because the loop variable is out of
                    // scope; calling onShown again redraws the points label, which now reads "0".
                    onShown(position)
                }
            }
        } catch (ignored: Throwable) {
        }
    }
}
