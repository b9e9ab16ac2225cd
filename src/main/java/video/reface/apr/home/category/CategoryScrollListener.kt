/*
 * Notifies the adapter's close-to-end listener when the staggered grid is scrolled near its last
 * item.
 */
package video.reface.apr.home.category

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class CategoryScrollListener(private val adapter: CategoryAdapter) : RecyclerView.OnScrollListener() {

    val lastVisiblePositions = IntArray(2)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val manager = recyclerView.layoutManager as StaggeredGridLayoutManager
        val items = manager.itemCount
        // Takes the smallest last-visible position across the spans, so the trigger waits for the
        // shortest column.
        val lastVisibleItem = manager.findLastVisibleItemPositions(lastVisiblePositions).min()

        // With 20 items, threshold 5 and a lowest last-visible position of 15, the check 20 <= 20
        // fires, and it fires again on every later scroll event.
        if (items <= (lastVisibleItem + adapter.visibleThreshold)) {
            // Close to the end of the list
            adapter.closeToEndListener.onCloseToEnd()
        }
    }
}
