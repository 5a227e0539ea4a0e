package pl.renbelio.bobrka_muzeum

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import museum.server.MuseumServer
import pl.renbelio.bobrka_muzeum.models.Track
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The museum server of stubs/ on 127.0.0.1, serving a copy of the tour kept beside it, and the app's
 * settings pointed at it.
 */
object Museum {
    val folder: File = Files.createTempDirectory("museum").toFile().also { File("stubs/server/tour").copyRecursively(it) }
    val server = MuseumServer(folder).start()

    /** The tours of the app, as the server keeps them. */
    fun tours(): List<Track> = Gson().fromJson(File(folder, "apps/30.json").readText(), object : TypeToken<List<Track>>() {}.type)

    /** Points the app at the server and sets the app's state as a fresh start has it. */
    fun reset() {
        Constants.RETROFIT_POST_URL = server.url
        Constants.DOWNLOAD_URL = server.url + "storage/audioguide/"
        Constants.RETROFIT_APP_ID = "30"
        Constants.currentLang = "pl"
        Constants.listOfTracks = ArrayList()
        Constants.HAVE_QUEST = false
        Constants.ISQRUNLOCK = 0
        Constants.ISBEACON = 0
    }

    /** The row at that position of a list, laid out as a phone's screen would. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
