/*
 * Runs DownloadActivity against the local museum server for content 2, which is set in preferences
 * before each test together with the version it should record. A successful run unzips into
 * external files, stores the version under the content id and starts MainActivity. Failures,
 * whether from the unzip, the archive or the connection, show an alert whose positive button
 * retries.
 */
package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import pl.renbelio.bobrka_muzeum.Preferences.Preferences
import pl.renbelio.bobrka_muzeum.landingView.DownloadActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(app)
    private val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Content id 2 and its version stand where the menu would have stored them before starting a
     * download.
     */
    @Before
    fun setUp() {
        Museum.reset()
        preferences.putInt(Constants.CONTENT_ID, 2)
        preferences.putString(Constants.CONTENT_V, "2026-11-02 10:00:00")
    }

    /**
     * Waits for the download to finish by polling for a started activity, then checks that it is
     * the tour screen.
     */
    private fun download(): DownloadActivity {
        val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        Museum.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        return activity
    }

    @Test
    fun downloadUnzipsTheContentRecordsItsVersionAndOpensTheTour() {
        val activity = download()
        val files = app.getExternalFilesDir(null)!!
        // Archive entries must land under external files/2, and the zip must be removed
        // afterwards. The version must be stored under the key "2", the content id as text.
        assertTrue(File(files, "2/2/points/21/audio/a21.mp3").isFile)
        assertTrue(File(files, "2/2/points/22/banners/b22.png").isFile)
        assertTrue(File(files, "2/Content/Video/2.mkv").isFile)
        assertFalse(File(files, "2.zip").exists())
        assertEquals("2026-11-02 10:00:00", preferences.getString("2"))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun aFailedUnzipOrAMissingArchiveShowsTheAlertAndOpensNothing() {
        // A plain file named 2 occupies the path that the archive unpacks into, so the unzip
        // fails.
        val blocker = File(app.getExternalFilesDir(null), "2").apply { writeText("") }
        val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        Museum.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // While the unzip has failed, nothing may be started and no version may be recorded.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        assertFalse(preferences.has("2"))
        // Removing the blocking file before pressing the positive button lets the retry succeed.
        blocker.delete()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Museum.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("2026-11-02 10:00:00", preferences.getString("2"))

        // Clearing the earlier alert means the wait below can only pass on a new alert, this time
        // for content id 9.
        ShadowAlertDialog.reset()
        preferences.putInt(Constants.CONTENT_ID, 9)
        Robolectric.buildActivity(DownloadActivity::class.java).setup()
        Museum.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun withNoConnectionTheAlertRetries() {
        // A null active network reads as offline. The alert appears during setup, so no waiting is
        // needed.
        connectivity.setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Brak połączenia z internetem", shadowOf(alert).message)
        // Retrying while still offline must bring the alert up again.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).isShowing)

        // A connected Wi-Fi network info lets the next retry download the content and record its
        // version.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Museum.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("2026-11-02 10:00:00", preferences.getString("2"))
    }
}
