package pl.renbelio.bobrka_muzeum

import android.os.Looper
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TourScreenTest {

    @Before
    fun setUp() = Museum.reset()

    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { Museum.row(list, it).findViewById<TextView>(R.id.track_description).text.toString() }

    @Test
    fun listsThePointsInOrderSearchesAndOpensThem() {
        val activity = Museum.openTour()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Kopalnia", "Szyb"), names(list))
        activity.findViewById<SearchView>(R.id.searchView).setQuery("szy", false)
        assertEquals(listOf("Szyb"), names(list))
        Museum.row(list, 0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.details).visibility)
        assertEquals("Wróć", activity.findViewById<TextView>(R.id.main_title).text)
    }
}
