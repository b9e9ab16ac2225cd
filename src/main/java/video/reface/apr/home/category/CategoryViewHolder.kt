/*
 * Shows one home category module as a title over a two-row horizontal grid, and keeps that grid's
 * scroll position when the holder is recycled. The init block sets up the inner list once and
 * hands it to the shared ScrollStateHolder. Bind records the module id as the scroll key, sets the
 * adapter and restores the saved position. Unbind saves the position under the same key, so bind
 * must run before unbind.
 */
package video.reface.apr.home.category

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import video.reface.apr.R
import video.reface.apr.grid.SpacingItemDecoration
import video.reface.apr.home.ModuleViewHolder
import video.reface.apr.home.ScrollStateHolder
import video.reface.apr.util.dpToPx

class CategoryViewHolder(
    private val view: View,
    viewPool: RecyclerView.RecycledViewPool,
    private val scrollStateHolder: ScrollStateHolder
) : ModuleViewHolder(view), ScrollStateHolder.ScrollStateKeyProvider {

    /**
     * Holds the module id as text, and getScrollStateKey returns it as the scroll state key.
     */
    private var moduleId: String? = null

    init {
        with(view.findViewById<RecyclerView>(R.id.recycler)) {
            setHasFixedSize(true)
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
            addItemDecoration(
                SpacingItemDecoration(
                    2,
                    view.context.dpToPx(4),
                    view.context.dpToPx(12)
                )
            )
            setRecycledViewPool(viewPool)
            setItemViewCacheSize(4)
        }

        scrollStateHolder.setupRecyclerView(view.findViewById<RecyclerView>(R.id.recycler), this)
    }

    fun bind(
        moduleId: Long,
        title: String,
        adapter: CategoryAdapter
    ) {
        this.moduleId = moduleId.toString()
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        view.findViewById<TextView>(R.id.title).text = title

        scrollStateHolder.restoreScrollState(view.findViewById<RecyclerView>(R.id.recycler), this)
    }

    override fun getScrollStateKey() = moduleId

    override fun unbind() {
        scrollStateHolder.saveScrollState(view.findViewById<RecyclerView>(R.id.recycler), this)
    }
}
