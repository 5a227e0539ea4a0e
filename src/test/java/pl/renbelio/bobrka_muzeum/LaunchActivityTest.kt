/*
 * Checks LaunchActivity's first-run consent flow. After two seconds of looper time it must request
 * permissions and show a consent dialog. Accepting stores the rodo flag, opens the menu and
 * finishes the launch screen, while declining finishes it with nothing started or stored. A later
 * launch with consent stored must start the menu first.
 */
package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.bobrka_muzeum.Preferences.Preferences
import pl.renbelio.bobrka_muzeum.landingView.LaunchActivity
import pl.renbelio.bobrka_muzeum.landingView.SlideUpActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Before
    fun setUp() = Museum.reset()

    /**
     * Two seconds of main looper time let the launch screen's delayed work run before anything is
     * checked.
     */
    private fun launch(): LaunchActivity {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return activity
    }

    @Test
    fun firstRunAsksConsentThenOpensTheMenu() {
        val activity = launch()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The rodo text must open an ACTION_VIEW intent.
        dialog.findViewById<TextView>(R.id.permissions_dialog_rodo).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        val yes = dialog.findViewById<Button>(R.id.permissions_dialog_positive_button)
        assertEquals("Akceptuję", yes.text)
        yes.performClick()
        assertTrue(Preferences(activity).getBoolean("rodo"))
        assertEquals(SlideUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // With rodo stored, the first activity started must be the menu, so no permission request
        // comes before it.
        val second = launch()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun declinedConsentClosesTheApp() {
        val activity = launch()
        // Takes the permission request off the queue, so the null check below sees only what the
        // decline starts.
        shadowOf(activity).nextStartedActivity
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<Button>(R.id.permissions_dialog_negative_button).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!Preferences(RuntimeEnvironment.getApplication()).has("rodo"))
    }
}
