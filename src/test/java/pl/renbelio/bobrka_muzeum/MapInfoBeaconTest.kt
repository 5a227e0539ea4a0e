/*
 * Opens a tour served under app id 31 and checks its map and info pages and its beacon handling.
 * The first test switches tabs, reads the info page's HTML and its outside link, then drives the
 * tour screen through its lifecycle. The second test turns Bluetooth on through the app's dialog.
 * It then reports beacons to BeaconManager's reported list to open a point and closes it with
 * back.
 */
package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MapInfoBeaconTest {

    @Before
    fun setUp() = Museum.reset()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun mapAndInfoPagesOpenAndTheInfoPageShowsTheTourText() {
        // Setting haveQuest on every tour must make the info page show its quest section.
        Museum.serve { it.haveQuest = 1 }
        val activity = Museum.openTour()
        activity.findViewById<View>(R.id.tab_buttom_map).performClick()
        assertNotNull(activity.findViewById<MapView>(R.id.mapView))
        activity.findViewById<View>(R.id.tab_button_informations).performClick()
        assertNotNull(activity.findViewById<MapView>(R.id.infoMapView))
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.infoWebView)).lastLoadDataWithBaseURL.data.contains("Muzeum przemysłu naftowego"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info_fragment_quest).visibility)
        activity.findViewById<Button>(R.id.infoMoreButton).performClick()
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://museum.example/", site.dataString)
        // Cycles the tour screen through pause, resume, stop and destroy, so those callbacks run
        // with the map and info pages already opened.
        Museum.tour.pause().resume().pause().stop().destroy()
    }

    @Test
    fun beaconsOpenTheirPointsOnceBluetoothIsOn() {
        Museum.serve {
            it.haveBeacon = 1
            it.haveQuest = 1
        }
        // Bluetooth starts off, so the dialog shown after 3 s must show its off message.
        val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter())
        bluetooth.setState(BluetoothAdapter.STATE_OFF)
        val activity = Museum.openTour()
        idle(3000)
        val off = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.VISIBLE, off.findViewById<TextView>(R.id.dialog_bluetooth_off).visibility)
        // Turning the adapter on before pressing the button means the next dialog, 1 s later, must
        // hide the off message.
        bluetooth.setState(BluetoothAdapter.STATE_ON)
        off.findViewById<Button>(R.id.dialog_bluetooth_button).performClick()
        idle(1000)
        val on = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.GONE, on.findViewById<TextView>(R.id.dialog_bluetooth_off).visibility)
        on.findViewById<Button>(R.id.dialog_bluetooth_button).performClick()

        val museumBeacon = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D")
        // Beacons are added to BeaconManager.reported, which Museum.reset clears, and 3.1 s of
        // looper time pass after each one before checking. This beacon differs from the next only
        // in its second argument and must open no point.
        BeaconManager.reported.add(Beacon(museumBeacon, 2, 1, -59, -62))
        idle(3100)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.details).visibility)
        BeaconManager.reported.add(Beacon(museumBeacon, 1, 1, -59, -62))
        idle(3100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        assertEquals("Kopalnia", activity.findViewById<TextView>(R.id.nameTitle).text)
        // Back must close the open point, not the activity.
        activity.onBackPressed()
        idle(3100)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.details).visibility)
        assertFalse(activity.isFinishing)
    }
}
