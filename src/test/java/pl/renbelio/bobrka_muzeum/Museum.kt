package pl.renbelio.bobrka_muzeum

import android.os.Looper
import museum.server.MuseumServer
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
