package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.estimote.coresdk.service.BeaconManager
import museum.server.MuseumServer
import pl.renbelio.bobrka_muzeum.models.Track
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.renbelio.bobrka_muzeum.landingView.DownloadActivity
import pl.renbelio.bobrka_muzeum.landingView.SlideUpActivity
import pl.renbelio.bobrka_muzeum.utils.MediaService
import java.io.File
import java.nio.file.Files

/**
 * The museum server of stubs/ on 127.0.0.1, serving a copy of the tour kept beside it, and the app's
 * settings pointed at it.
 */
object Museum {
    /**
     * The tour is copied to a temporary folder so that serve's writes never touch stubs. The
     * object is created once per test JVM.
     */
    val folder: File = Files.createTempDirectory("museum").toFile().also { File("stubs/server/tour").copyRecursively(it) }
    /**
     * A single server serves every test in the JVM. reset only points Constants at it.
     */
    val server = MuseumServer(folder).start()

    /** The tours of the app, as the server keeps them. */
    fun tours(): List<Track> = Gson().fromJson(File(folder, "apps/30.json").readText(), object : TypeToken<List<Track>>() {}.type)

    /** Points the app at the server and sets the app's state as a fresh start has it. */
    fun reset() {
        Constants.RETROFIT_POST_URL = server.url
        Constants.DOWNLOAD_URL = server.url + "storage/audioguide/"
        Constants.RETROFIT_APP_ID = "30"
        Constants.currentLang = "pl"
        // Constants outlive each test, so each value a test may change is set back here.
        Constants.listOfTracks = ArrayList()
        Constants.HAVE_QUEST = false
        Constants.ISQRUNLOCK = 0
        Constants.ISBEACON = 0
        // Beacons reported in one test would otherwise be seen by the next.
        BeaconManager.reported.clear()
    }

    /** Serves the tours, changed as given, under another app id, and points the app at it. */
    fun serve(change: (Track) -> Unit) {
        // The file is written under id 31, so the unchanged tours stay under 30 for other tests.
        File(folder, "apps/31.json").writeText(Gson().toJson(tours().onEach(change)))
        Constants.RETROFIT_APP_ID = "31"
    }

    /** The last tour screen that openTour opened. */
    lateinit var tour: ActivityController<MainActivity>

    /**
     * Chooses a flag on the menu, the first unless told, downloads its tour and opens it, as a user would; the run
     * does the host's part: it creates, binds and starts the media service, and gives the media
     * player the length of each downloaded audio file.
     */
    fun openTour(flag: Int = 0): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MediaService::class.java).create().get()
        // Robolectric does not run bindService, so the service's binder is handed over here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(Intent()))
        val menu = Robolectric.buildActivity(SlideUpActivity::class.java).setup().get()
        val flags = menu.findViewById<RecyclerView>(R.id.slide_up_recycler_view)
        waitFor { flags.adapter != null }
        row(flags, flag).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<Button>(R.id.select_dialog_positive_button).performClick()
        val download = Robolectric.buildActivity(DownloadActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        waitFor { shadowOf(download).peekNextStartedActivity() != null }
        app.getExternalFilesDir(null)!!.walk().filter { it.name.endsWith(".mp3") }.forEach {
            // The shadow media player knows only sources registered here. Every mp3 gets a length
            // of 120000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), ShadowMediaPlayer.MediaInfo(120000, 0))
        }
        tour = Robolectric.buildActivity(MainActivity::class.java, shadowOf(download).nextStartedActivity).setup()
        val activity = tour.get()
        // The service receives the intent the tour screen started, with start id 1.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The row at that position of a list, laid out as a phone's screen would. */
    fun row(list: RecyclerView, position: Int): View {
        // The list has no size under Robolectric until it is measured. Rows that are not laid out
        // have no view holder, and the !! below would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // The limit is ten seconds of wall-clock time, since background work does not follow the
        // looper's clock.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping lets background threads move forward between looper runs.
            Thread.sleep(20)
        }
    }
}
