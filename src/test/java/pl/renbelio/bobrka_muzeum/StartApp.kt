package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.bobrka_muzeum.landingView.LaunchActivity
import java.time.Duration

/**
 * The README's start: LaunchActivity in Robolectric, with the museum server of stubs/ on 127.0.0.1,
 * printing the texts of the first screen (after 2 s, the consent dialog on a first run).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Only TextViews that are shown and not empty count, in depth-first order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        Museum.reset()
        println("museum server: " + Museum.server.url)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The 2 s give the launch screen time to move on, or to show the consent dialog on a first
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // When the consent dialog is up it covers the activity, so its texts are printed instead.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        val screen = dialog?.window?.decorView ?: activity.window.decorView
        texts(screen).forEach { println("screen: $it") }
    }
}
