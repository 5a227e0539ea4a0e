package pl.renbelio.bobrka_muzeum.utils

import android.content.Context

/**
 * The height follows the current orientation, so it changes when the screen rotates.
 */
object DeviceDimensionsHelper {

    /**
     * The display's height in pixels.
     */
    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
