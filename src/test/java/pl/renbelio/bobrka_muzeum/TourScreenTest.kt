/*
 * Robolectric tests of the main tour screen, each started from Museum.openTour() after
 * Museum.reset(). They cover the point list and its search filter, and the mapping from bottom
 * tabs to pager pages. They also exercise the settings panel's rate, close and language actions,
 * the order in which back unwinds the panel, details and exit dialog, and the keypad that opens a
 * point by number.
 */
package pl.renbelio.bobrka_muzeum

import android.os.Looper
import android.widget.Button
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.renbelio.bobrka_muzeum.landingView.SlideUpActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TourScreenTest {

    @Before
    fun setUp() = Museum.reset()

    /**
     * Reads each row's description text; itemCount follows the adapter's current, possibly
     * filtered, contents.
     */
    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { Museum.row(list, it).findViewById<TextView>(R.id.track_description).text.toString() }

    @Test
    fun listsThePointsInOrderSearchesAndOpensThem() {
        val activity = Museum.openTour()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Kopalnia", "Szyb"), names(list))
        // The lowercase query "szy" still keeps "Szyb", so the search ignores case.
        activity.findViewById<SearchView>(R.id.searchView).setQuery("szy", false)
        assertEquals(listOf("Szyb"), names(list))
        // Row 0 of the filtered list is "Szyb"; opening it shows the details view and turns the
        // title into a back label.
        Museum.row(list, 0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        assertEquals("Wróć", activity.findViewById<TextView>(R.id.main_title).text)
    }

    @Test
    fun tabsSwitchThePagesAndTheTopBarPanelRatesChangesLanguageAndCloses() {
        val activity = Museum.openTour()
        val pager = activity.getViewPager()
        // Tab-to-page mapping: list 0, map 1, muzeum 2, informations 3. The tab for the current
        // page gets black text.
        activity.findViewById<View>(R.id.tab_buttom_map).performClick()
        assertEquals(1, pager.currentItem)
        val black = activity.resources.getColor(R.color.colorBlack)
        assertEquals(black, activity.findViewById<TextView>(R.id.tab_buttom_map).currentTextColor)
        activity.findViewById<View>(R.id.tab_buttom_muzeum).performClick()
        assertEquals(2, pager.currentItem)
        activity.findViewById<View>(R.id.tab_button_informations).performClick()
        assertEquals(3, pager.currentItem)
        activity.findViewById<View>(R.id.tab_button_list).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(black, activity.findViewById<TextView>(R.id.tab_button_list).currentTextColor)

        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.slideView).visibility)
        activity.findViewById<View>(R.id.rateApp).performClick()
        // Robolectric records the started intent rather than resolving it, so the first tap yields
        // the store link for the app's package.
        assertEquals("market://details?id=pl.renbelio.bobrka_muzeum", shadowOf(activity).nextStartedActivity.data.toString())
        // With activity checking on, an intent that no activity resolves fails to start. The
        // second tap therefore falls through to the toast, and checking is switched back off
        // afterwards.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.rateApp).performClick()
        assertEquals("Impossible to find an application for the market", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).checkActivities(false)

        activity.findViewById<View>(R.id.closeApp).performClick()
        val close = ShadowDialog.getLatestDialog()
        assertEquals("Czy zamknąć aplikację?", close.findViewById<TextView>(R.id.titleCloseDialog).text)
        // The negative button only dismisses the close dialog.
        close.findViewById<Button>(R.id.negative_button).performClick()
        assertFalse(close.isShowing)
        // Choosing a language starts SlideUpActivity and finishes this activity.
        activity.findViewById<View>(R.id.langSelectApp).performClick()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // A fresh activity is needed because the previous one is finishing; here the positive
        // button closes it.
        val again = Museum.openTour()
        again.findViewById<View>(R.id.settings).performClick()
        again.findViewById<View>(R.id.closeApp).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positive_button).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun backClosesThePanelThenTheDetailsThenAsksToExit() {
        val activity = Museum.openTour()
        Museum.row(activity.findViewById(R.id.recyclerView), 1).performClick()
        activity.findViewById<View>(R.id.settings).performClick()
        // Back unwinds one layer per press: the first press closes the settings panel but leaves
        // the opened point's details showing.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.slideView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The second press closes the details.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.details).visibility)
        activity.onBackPressed()
        // With nothing left open, back shows the exit dialog instead of finishing the activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keypadTakesUpToThreeDigitsAndOpensThatNumbersPoint() {
        val activity = Museum.openTour()
        activity.findViewById<View>(R.id.tab_buttom_muzeum).performClick()
        val label = activity.findViewById<TextView>(R.id.editLable)
        activity.findViewById<View>(R.id.play).performClick()
        // Play with no number entered only shows a toast.
        assertEquals("Wpisz numer nagrania", ShadowToast.getTextOfLatestToast())
        // Four key presses leave "123": digits beyond the third are ignored.
        for (key in listOf(R.id.nr1, R.id.nr2, R.id.nr3, R.id.nr4)) activity.findViewById<View>(key).performClick()
        assertEquals("123", label.text)
        activity.findViewById<View>(R.id.play).performClick()
        // 123 matches no point, so play shows a toast and nothing opens.
        assertEquals("Nie ma takiego numeru", ShadowToast.getTextOfLatestToast())
        // Each clear removes the last digit: 123 becomes 12, then 1.
        activity.findViewById<View>(R.id.clear).performClick()
        activity.findViewById<View>(R.id.clear).performClick()
        assertEquals("1", label.text)
        // After typing 2 and clearing it, the label is back to 1, and play opens point 1,
        // "Kopalnia".
        activity.findViewById<View>(R.id.nr2).performClick()
        activity.findViewById<View>(R.id.clear).performClick()
        activity.findViewById<View>(R.id.play).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        assertEquals("Kopalnia", activity.findViewById<TextView>(R.id.nameTitle).text)
    }
}
