/*
 * Robolectric test of quest mode, run with the served tour's haveQuest set to 1. Tapping the first
 * point's row opens its question. A wrong answer shows the incorrect drawable and is disabled; the
 * right one shows the correct drawable and leaves the rest unclickable. Leaving the quest then
 * unlocks the next row. The information page sums the points (3 after one wrong try, 5 when the
 * first try is right) and can reset them, which locks the second row again.
 */
package pl.renbelio.bobrka_muzeum

import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuestTest {

    @Before
    fun setUp() {
        Museum.reset()
        Museum.serve { it.haveQuest = 1 }
    }

    /**
     * Runs the main looper's queued work, which the row clicks and back presses are followed by
     * before views are checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clicks an answer and returns its button so the caller can check which drawable it was given.
     */
    private fun answer(activity: MainActivity, button: Int): Button {
        activity.findViewById<Button>(button).performClick()
        return activity.findViewById(button)
    }

    /**
     * The resource id the button's background drawable was created from, as recorded by
     * Robolectric's shadow.
     */
    private fun drawn(button: Button) = shadowOf(button.background).createdFromResId

    /**
     * Reads the score on the information tab, then returns to the list tab so the caller's next
     * steps start from the list again.
     */
    private fun points(activity: MainActivity): String {
        activity.findViewById<View>(R.id.tab_button_informations).performClick()
        val text = activity.findViewById<TextView>(R.id.info_fragment_quest_user_points).text.toString()
        activity.findViewById<View>(R.id.tab_button_list).performClick()
        return text
    }

    @Test
    fun answersScoreAndUnlockPointsAndTheInfoPageResetsThem() {
        val activity = Museum.openTour()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The second point stays unclickable until the first point's quest is answered.
        assertFalse(Museum.row(list, 1).isClickable)
        Museum.row(list, 0).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.quest_wrap).visibility)
        assertEquals("Z czego robiono lampy naftowe?", activity.findViewById<TextView>(R.id.quest_puzzle).text)
        assertEquals(R.drawable.answer_incorrect_button, drawn(answer(activity, R.id.quest_button_answer_a)))
        assertFalse(activity.findViewById<Button>(R.id.quest_button_answer_a).isEnabled)
        assertEquals(R.drawable.answer_correct_button, drawn(answer(activity, R.id.quest_button_answer_b)))
        assertFalse(activity.findViewById<Button>(R.id.quest_button_answer_c).isClickable)
        activity.onBackPressed()
        idle()
        assertTrue(Museum.row(list, 1).isClickable)
        Museum.row(list, 0).performClick()
        idle()
        // Reopening the answered quest keeps its answers locked.
        assertFalse(activity.findViewById<Button>(R.id.quest_button_answer_c).isEnabled)
        activity.onBackPressed()
        idle()

        activity.findViewById<View>(R.id.tab_button_informations).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.info_fragment_quest_instruction).text.endsWith("Maksymalna ilość punktów 5"))
        // One wrong try before the right answer scores 3 out of the maximum 5.
        assertEquals("3", activity.findViewById<TextView>(R.id.info_fragment_quest_user_points).text)
        activity.findViewById<View>(R.id.info_fragment_quest_reset).performClick()
        assertEquals("0", activity.findViewById<TextView>(R.id.info_fragment_quest_user_points).text)
        activity.findViewById<View>(R.id.tab_button_list).performClick()
        val relisted = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // After a reset, the second row is locked again.
        assertFalse(Museum.row(relisted, 1).isClickable)

        Museum.row(relisted, 0).performClick()
        idle()
        answer(activity, R.id.quest_button_answer_b)
        activity.onBackPressed()
        idle()
        // Answering right on the first try scores the full 5.
        assertEquals("5", points(activity))
    }
}
