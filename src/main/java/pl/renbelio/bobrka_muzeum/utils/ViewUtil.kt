package pl.renbelio.bobrka_muzeum.utils

import android.content.res.Resources

/**
 * This uses the system density, not an activity's. At density 2.75, 10 dp gives 27.5 + 0.5 = 28
 * px.
 */
object ViewUtil {

    /**
     * Converts dp to pixels with the display's density, rounded to the nearest pixel.
     */
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
