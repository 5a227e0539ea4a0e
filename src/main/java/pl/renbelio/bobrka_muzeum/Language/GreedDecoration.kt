package pl.renbelio.bobrka_muzeum.Language

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the items of a grid: half the spacing on every side of an item, so neighbours stand the
 * whole spacing apart.
 */
class GreedDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With a spacing of 16, each side gets 8 and neighbours stand 16 apart. The grid's outer
        // edge keeps only 8. An odd spacing of 15 gives 7 per side, so neighbours stand 14 apart.
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}
