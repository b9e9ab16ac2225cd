/*
 * Sets each grid item's offsets from its span index and adapter position. It handles vertical and
 * horizontal GridLayoutManager and StaggeredGridLayoutManager layouts.
 */
package video.reface.apr.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Puts [spacing] pixels between the items of a grid with [spanCount] spans, across and along the
 * list, and [edgeSpacing] pixels before the first and after the last items along it.
 */
class SpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val edgeSpacing: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // RecyclerView clears outRect before this call, so an item with no adapter position, such
        // as one being removed, gets zero offsets.
        if (position == RecyclerView.NO_POSITION) return

        // Other layout managers fall back to position modulo spanCount, as in a plain grid.
        val spanIndex = when (val params = view.layoutParams) {
            is StaggeredGridLayoutManager.LayoutParams -> params.spanIndex
            is GridLayoutManager.LayoutParams -> params.spanIndex
            else -> position % spanCount
        }
        val horizontal = when (val manager = parent.layoutManager) {
            is StaggeredGridLayoutManager -> manager.orientation == RecyclerView.HORIZONTAL
            is GridLayoutManager -> manager.orientation == RecyclerView.HORIZONTAL
            else -> false
        }

        // Across the spans each item takes its share of the gaps, so all spans stay equally wide.
        val acrossStart = spanIndex * spacing / spanCount
        // With spacing 30 and 3 spans, span 0 gets 0 and 20, span 1 gets 10 and 10, and span 2
        // gets 20 and 0. Every item loses 20 and each inner gap is 30.
        val acrossEnd = spacing - (spanIndex + 1) * spacing / spanCount
        // Along the list the first row gets the edge spacing, every other row the gap before it.
        val alongStart = if (position < spanCount) edgeSpacing else spacing
        // With 10 items and 3 spans, positions 7 to 9 get the end edge spacing.
        val alongEnd = if (position >= state.itemCount - spanCount) edgeSpacing else 0

        // Horizontal lists swap the axes: along the list is x, and across is y.
        if (horizontal) {
            outRect.set(alongStart, acrossStart, alongEnd, acrossEnd)
        } else {
            outRect.set(acrossStart, alongStart, acrossEnd, alongEnd)
        }
    }
}
