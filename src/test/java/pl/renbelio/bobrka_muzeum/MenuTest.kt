/*
 * Tests the language menu, SlideUpActivity, against the local server: the flags it fetches and
 * caches, and its fallback to the cache or a no-connection panel. It also covers the dialogs that
 * offer to download, update or open a tour. It follows a language with sub-sections into
 * SubSectionActivity and checks the About screen. Each test resets Constants first and mostly
 * waits until the flag list has an adapter.
 */
package pl.renbelio.bobrka_muzeum

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import pl.renbelio.bobrka_muzeum.Preferences.Preferences
import pl.renbelio.bobrka_muzeum.landingView.DownloadActivity
import pl.renbelio.bobrka_muzeum.landingView.InformationActivity
import pl.renbelio.bobrka_muzeum.landingView.SlideUpActivity
import pl.renbelio.bobrka_muzeum.landingView.SubSectionActivity

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val preferences = Preferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = Museum.reset()

    private fun menu(): SlideUpActivity = Robolectric.buildActivity(SlideUpActivity::class.java).setup().get()

    private fun flags(activity: SlideUpActivity): RecyclerView = activity.findViewById(R.id.slide_up_recycler_view)

    /**
     * Lays the list out through Museum.row and reads each row's label, in adapter order.
     */
    private fun flagNames(activity: SlideUpActivity): List<String> {
        val list = flags(activity)
        return (0 until list.adapter!!.itemCount).map { Museum.row(list, it).findViewById<TextView>(R.id.tv_item).text.toString() }
    }

    /**
     * A null active network info makes the device read as offline.
     */
    private fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /**
     * Returns the most recently created alert, whichever screen created it.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun menuFetchesCachesAndShowsOneFlagPerLanguage() {
        val activity = menu()
        Museum.waitFor { flags(activity).adapter != null }
        assertEquals(listOf("Polski", "English", "Slovenščina"), flagNames(activity))
        // The cache must hold four tours while only three flags show; the English flag leads to
        // two tours in the sub-section test.
        assertEquals(4, preferences.getRetrofit(Constants.RETROFIT_LIST).size)

        // Both menu links leave through intents: one is an ACTION_VIEW, and the info button opens
        // InformationActivity.
        activity.findViewById<View>(R.id.slide_up_renbelio).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<Button>(R.id.slide_up_info_button).performClick()
        assertEquals(InformationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineMenuUsesTheCacheOrShowsTheNoConnectionPanel() {
        offline()
        menu()
        // With no connection and nothing cached, the dialog must show its connection panel.
        val noCache = latestDialog()
        assertTrue(noCache.isShowing)
        assertEquals(View.VISIBLE, noCache.findViewById<View>(R.id.connection_wrap).visibility)

        // Once tours are cached, an offline menu must list them and not keep the dialog open.
        preferences.putRetrofit(Constants.RETROFIT_LIST, Museum.tours())
        val activity = menu()
        assertFalse(latestDialog().isShowing)
        assertEquals(listOf("Polski", "English", "Slovenščina"), flagNames(activity))
    }

    @Test
    fun aFailingServerShowsTheCacheOrTheNoConnectionPanel() {
        // Under app id 99 the server call fails, and the dialog must switch from its loader to the
        // connection panel.
        Constants.RETROFIT_APP_ID = "99"
        menu()
        Museum.waitFor { latestDialog().findViewById<View>(R.id.connection_wrap).visibility == View.VISIBLE }
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.loader_wrap).visibility)

        preferences.putRetrofit(Constants.RETROFIT_LIST, Museum.tours())
        val activity = menu()
        Museum.waitFor { flags(activity).adapter != null }
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun choosingATourOffersDownloadUpdateOrOpen() {
        val activity = menu()
        Museum.waitFor { flags(activity).adapter != null }
        // Choosing the first flag must copy that tour's language, map zoom, start position and
        // quest flag into Constants, and its content id 1 into preferences.
        Museum.row(flags(activity), 0).performClick()
        assertEquals("pl", Constants.currentLang)
        assertEquals(17f, Constants.ZOOM)
        assertEquals(49.64, Constants.latStartPos, 0.0)
        assertEquals(21.69, Constants.lngStartPos, 0.0)
        assertFalse(Constants.HAVE_QUEST)
        assertEquals(1, preferences.getInt(Constants.CONTENT_ID))
        var dialog = latestDialog()
        // With no version recorded for content 1, the dialog offers a download, and accepting it
        // starts DownloadActivity.
        assertEquals("Brak pobranej treści", dialog.findViewById<TextView>(R.id.select_dialog_title_2).text)
        dialog.findViewById<Button>(R.id.select_dialog_positive_button).performClick()
        assertEquals(DownloadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With a version recorded under key 1, accepting leads to a second question about a newer
        // content version. Declining that question opens the tour with the content already stored.
        preferences.putString("1", "2020-01-01 00:00:00")
        val again = menu()
        Museum.waitFor { flags(again).adapter != null }
        Museum.row(flags(again), 0).performClick()
        dialog = latestDialog()
        dialog.findViewById<Button>(R.id.select_dialog_positive_button).performClick()
        assertEquals("Dostępna jest nowa wersja treści. Pobrać?", dialog.findViewById<TextView>(R.id.select_dialog_title_3).text)
        dialog.findViewById<Button>(R.id.select_dialog_negative_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLanguageWithSubSectionsListsThemInThatLanguage() {
        // Tours 1 and 2 are QR-locked here, so each choice sets ISQRUNLOCK from its own tour. The
        // negative button is pressed before the next choice.
        Museum.serve { it.isQrLock = if (it.id == 1 || it.id == 2) 1 else 0 }
        val activity = menu()
        Museum.waitFor { flags(activity).adapter != null }
        Museum.row(flags(activity), 0).performClick()
        assertEquals(1, Constants.ISQRUNLOCK)
        latestDialog().findViewById<Button>(R.id.select_dialog_negative_button).performClick()
        Museum.row(flags(activity), 2).performClick()
        assertEquals(0, Constants.ISQRUNLOCK)
        latestDialog().findViewById<Button>(R.id.select_dialog_negative_button).performClick()
        // Choosing the language with sub-sections must start an activity carrying its code "en",
        // and the menu's labels must switch to English.
        Museum.row(flags(activity), 1).performClick()
        assertEquals("About", activity.findViewById<Button>(R.id.slide_up_info_button).text)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("en", started.getStringExtra("flag"))

        // The sub-section screen must list that language's two tours. Choosing one sets the lock
        // flag and content id as a flag choice does, with the dialog text in English.
        val sections = Robolectric.buildActivity(SubSectionActivity::class.java, started).setup().get()
        val list = sections.findViewById<RecyclerView>(R.id.sub_section_activity_rv)
        assertEquals(2, list.adapter!!.itemCount)
        Museum.row(list, 0).performClick()
        assertEquals(1, Constants.ISQRUNLOCK)
        latestDialog().findViewById<Button>(R.id.select_dialog_negative_button).performClick()
        Museum.row(list, 1).performClick()
        assertEquals(0, Constants.ISQRUNLOCK)
        assertEquals(3, preferences.getInt(Constants.CONTENT_ID))
        assertEquals("Choose the language English?", latestDialog().findViewById<TextView>(R.id.select_dialog_title_3).text)
        // The screen's back button must start the menu again.
        sections.findViewById<View>(R.id.sub_section_activity_back_button).performClick()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(sections).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsTheVersionAndGoesBackToTheMenu() {
        val about = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
        // The About screen must show its version label; back must start the menu and finish the
        // About screen.
        assertEquals("Wersja 1.0", about.findViewById<TextView>(R.id.info_activity_version).text)
        about.onBackPressed()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        assertTrue(about.isFinishing)
    }
}
