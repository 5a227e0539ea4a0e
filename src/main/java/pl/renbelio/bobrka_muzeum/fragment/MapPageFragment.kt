/*
 * Shows a satellite map of the track points in this fragment. Each point gets a numbered custom
 * marker, and the camera re-centres every five seconds on the device location. onViewCreated
 * creates the MapView and connects a location API client. Once the map is ready, it wires the
 * listeners and the info window adapter, then calls showPoint and setCameraPosition. State is
 * shared through Constants: the location listener writes currentLat/currentLon, the timer reads
 * them with isCenter, and info window clicks read listOfTracks, ISQRUNLOCK and HAVE_QUEST.
 */
package pl.renbelio.bobrka_muzeum.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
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

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import pl.renbelio.bobrka_muzeum.BaseView.BaseFragment
import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.R

class MapPageFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_map
    override fun onShown(position: Int) {

    }

    /**
     * Assigned in onViewCreated. The lifecycle forwards below read it and would throw
     * UninitializedPropertyAccessException if they ran before the view was created.
     */
    private lateinit var mapView: MapView
    private var googleApiClient: GoogleApiClient? = null

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById(R.id.mapView)
        // The MapView must receive onCreate with the saved state before getMapAsync is used.
        mapView.onCreate(savedInstanceState)
        try {
            // A failure here is only logged, so the rest of the setup still runs.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Connected here and disconnected in onDestroyView.
        googleApiClient = GoogleApiClient.Builder(activity!!.applicationContext)
                .addApi(LocationServices.API)
                .build()
        googleApiClient!!.connect()


        // All map configuration waits for this callback, which delivers the ready GoogleMap.
        mapView.getMapAsync { mMap ->
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mMap.isMyLocationEnabled = true
            }
            // The camera follows the position that the my-location layer reports.
            mMap.setOnMyLocationChangeListener {
                Constants.currentLat = it.latitude
                Constants.currentLon = it.longitude
            }


            // Marker titles are built in showPoint as "index. name", so the part before the first
            // dot is the index: "12. Mill" gives 12. Details open for every track with that index,
            // but only while ISQRUNLOCK is 0; with HAVE_QUEST set, the track must also have isLock
            // == 0.
            mMap.setOnInfoWindowClickListener { marker ->
                val pointIndex = marker.title.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (j in Constants.listOfTracks.indices) {
                    if (Constants.listOfTracks!![j]!!.index == pointIndex[0].toInt() && Constants.ISQRUNLOCK == 0) {
                        if (Constants.HAVE_QUEST) {
                            if (Constants.listOfTracks[j].isLock == 0) mainActivity?.onOpenDetails(Constants.listOfTracks[j].position!!)
                        } else mainActivity?.onOpenDetails(Constants.listOfTracks[j].position!!)
                    }
                }
            }

            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
            mMap.uiSettings.isMapToolbarEnabled = false
            mMap.uiSettings.isZoomControlsEnabled = true

            mMap.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

            // Markers are added before the camera starts its initial animation and the repeating
            // timer.
            showPoint(mMap)
            setCameraPosition(mMap)

        }


    }

    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        /**
         * One inflated view is reused for every marker; each call overwrites its title text.
         */
        private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        override fun getInfoContents(marker: Marker): View? {
            val title = markerView.findViewById<TextView>(R.id.title)
            title.text = marker.title

            return markerView
        }

        /**
         * Returning null makes the map call getInfoContents and place that view inside the default
         * window frame.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }


    }


    fun setCameraPosition(mMap: GoogleMap?) {
        // The first animation always goes to the configured start position at Constants.ZOOM,
        // pointing north.
        val cameraPosition = CameraPosition.Builder().target(LatLng(Constants.latStartPos, Constants.lngStartPos)).zoom(Constants.ZOOM!!).bearing(360f).build()
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Every 5 s, follows the current position while centering is enabled
        disposable.add(
                Observable.interval(0, 5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            try {
                                if (Constants.isCenter) {

                                    // A latitude of exactly 0.0 is taken as no location received
                                    // yet, so the camera returns to the start position instead.
                                    if (Constants.currentLat != 0.0) {
                                        val latLng = LatLng(Constants.currentLat, Constants.currentLon)

                                        // Keeps the user's current zoom unless it is below 5: a
                                        // zoom of 3 is replaced by Constants.ZOOM, while 14 is
                                        // kept.
                                        val cameraPosition = CameraPosition.Builder().target(latLng).zoom(if (mMap.cameraPosition.zoom < 5f) Constants.ZOOM!! else mMap.cameraPosition.zoom).bearing(360f).build()
                                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                                    } else {
                                        val cameraPosition = CameraPosition.Builder().target(LatLng(Constants.latStartPos, Constants.lngStartPos)).zoom(Constants.ZOOM!!).bearing(360f).build()
                                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                                    }

                                }
                            } catch (e: Error) {
                                // Any Error or Exception during a tick falls back to the start
                                // position, so the timer keeps running.
                                val cameraPosition = CameraPosition.Builder().target(LatLng(Constants.latStartPos, Constants.lngStartPos)).zoom(Constants.ZOOM!!).bearing(360f).build()
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                            } catch (e: Exception) {
                                val cameraPosition = CameraPosition.Builder().target(LatLng(Constants.latStartPos, Constants.lngStartPos)).zoom(Constants.ZOOM!!).bearing(360f).build()
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                            }
                        }, {})


        )


    }


    /**
     * Skips points whose latitude or longitude is null or exactly 0.0. An Exception or Error stops
     * the loop and silently drops every remaining point.
     */
    fun showPoint(mMap: GoogleMap?) {
        try {
            for (i in tracks.indices) {
                val latLng: LatLng
                val latitude = tracks[i].latitude
                val longitude = tracks[i].longitude
                if (latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0) {
                    latLng = LatLng(latitude, longitude)
                    val str = tracks[i].index.toString() + ". " + tracks[i].name

                    // The 100-pixel marker image is drawn at x = -10 into an 80-pixel-wide bitmap,
                    // so it covers -10..90 and about 10 pixels are cut off on each side.
                    val picSize = 100
                    val width = 80
                    val height = 100
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                    val canvas = Canvas(bitmap)
                    val paint = Paint()
                    paint.textSize = 40f
                    paint.color = Color.WHITE

                    val options = BitmapFactory.Options()
                    options.inMutable = true
                    val bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.mapmarker_map, options)
                    canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap1, picSize, picSize, true), -10f, 0f, paint)
                    // Single-digit indices get a leading space, so 7 becomes " 7" and lines up
                    // with two-digit numbers such as "12". The text is drawn in white, 40 px, with
                    // its baseline at (15, 65).
                    canvas.drawText((if (tracks[i].index!! < 10) " " else "") + tracks[i].index, 15f, 65f, paint)


                    // An anchor of (0.5, 1) puts the bottom centre of the icon on the point's
                    // coordinate.
                    mMap!!.addMarker(MarkerOptions()
                            .position(latLng)
                            .title(str)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5f, 1f))
                }
            }

        } catch (e: Exception) {
        } catch (e: Error) {
        }

    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()

    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the connect call in onViewCreated.
        googleApiClient?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }
}
