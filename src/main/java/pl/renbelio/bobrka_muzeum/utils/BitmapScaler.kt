package pl.renbelio.bobrka_muzeum.utils

import android.graphics.Bitmap

/**
 * Scale a bitmap to fit a window.
 */
object BitmapScaler {

    /**
     * Scale and maintain aspect ratio given a desired width.
     *
     * BitmapScaler.scaleToFitWidth(bitmap, 100);
     * @param b Bitmap to scale
     * @param width Desired final width
     * @return New scaled bitmap object
     */
    fun scaleToFitWidth(b: Bitmap, width: Int): Bitmap {
        // Float division keeps the ratio; e.g. 400x300 to width 100 gives factor 0.25 and height
        // 75.
        val factor = width / b.width.toFloat()
        // The derived side is truncated, so tiny ratios can yield 0, which createScaledBitmap
        // rejects.
        return Bitmap.createScaledBitmap(b, width, (b.height * factor).toInt(), true)
    }

    /**
     * Scale and maintain aspect ratio given a desired height.
     *
     * BitmapScaler.scaleToFitHeight(bitmap, 100);
     * @param b Bitmap to scale
     * @param height Desired final height
     * @return New scaled bitmap object
     */
    fun scaleToFitHeight(b: Bitmap, height: Int): Bitmap {
        // E.g. 400x300 to height 150 gives factor 0.5 and width 200.
        val factor = height / b.height.toFloat()
        return Bitmap.createScaledBitmap(b, (b.width * factor).toInt(), height, true)
    }
}
