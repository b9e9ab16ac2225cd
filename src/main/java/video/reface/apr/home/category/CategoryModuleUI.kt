/*
 * Shows one paged gif category as a home-screen module through a grid adapter whose list holds the
 * category's gifs, followed by two loader placeholders while pages remain. The view model's
 * LiveData for the module id drives update, which puts newly arrived gifs in front of the
 * placeholders and removes the placeholders once the last page is in. Scrolling near the end calls
 * onCloseToEnd, which requests the next page only while no request is pending; update clears that
 * state. Tapping a gif opens the swap screen.
 */
package video.reface.apr.home.category

import android.content.Intent
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import video.reface.apr.R
import video.reface.apr.data.Gif
import video.reface.apr.grid.GifViewHolder
import video.reface.apr.home.HomeActivity
import video.reface.apr.home.ModuleUI
import video.reface.apr.home.ModuleViewHolder
import video.reface.apr.home.ScrollStateHolder
import video.reface.apr.reface.Person
import video.reface.apr.swap.SwapPrepareActivity
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.getAnyResourceUri

class CategoryModuleUI(
    private var activity: HomeActivity,
    private var module: HomeModuleCategoryPaged,
    private var viewPool: RecyclerView.RecycledViewPool,
    private var scrollStateHolder: ScrollStateHolder
) : ModuleUI, CategoryAdapter.CloseToEndListener, GifViewHolder.Listener {

    private val model = activity.modelProvider.get(CategoryViewModel::class.java)
    private val adapter: CategoryAdapter

    private var loading = false

    companion object {
        const val VIEW_TYPE = 2

        /**
         * These placeholder entries play a bundled loader animation. They sit at the tail of the
         * adapter list only while the module still has unloaded pages.
         */
        private val loaders = listOf(
            Gif(
                -42, "", "", getAnyResourceUri(R.raw.gifloader).toString(),
                512, 272, listOf<Person>()
            ),
            Gif(
                -43, "", "", getAnyResourceUri(R.raw.gifloader).toString(),
                512, 272, listOf<Person>()
            )
        )
    }

    init {
        // Copies the gifs so that the adapter's list can grow without changing the module's own
        // list.
        val gifs = ArrayList(module.content.gifs)
        if (module.content.pagesLoaded < module.content.pageCount) {
            gifs.addAll(loaders)
        }

        adapter = CategoryAdapter(this, gifs, this)
        model.watchCategory(module.id)
            .observe(activity, Observer { module -> update(module) })
    }

    internal fun update(module: HomeModuleCategoryPaged) {
        // Counts the placeholders still in the adapter from the module held before this update,
        // because the new module may already report every page loaded.
        val oldLoaderHack = if (this.module.content.pagesLoaded < this.module.content.pageCount) loaders.size else 0
        this.module = module

        // Takes only the gifs the adapter lacks. With 10 real gifs plus 2 placeholders shown and
        // 20 gifs in the new module, takeLast(20 - (12 - 2)) yields the last 10, which are
        // inserted at index 10, ahead of the placeholders.
        val newGifs = module.content.gifs.takeLast((this.module.content.gifs.size - (this.adapter.gifs.size - oldLoaderHack)))

        if (newGifs.isNotEmpty()) {
            adapter.insert(adapter.gifs.size - oldLoaderHack, newGifs)
        }

        if (this.module.content.pagesLoaded >= this.module.content.pageCount) {
            adapter.removeLast(oldLoaderHack)
        }

        // An unchanged module reposted after a failed load inserts nothing but still clears this
        // flag, so the next scroll near the end can request the page again.
        loading = false
    }

    override fun bindViewHolder(holder: ModuleViewHolder) {
        (holder as CategoryViewHolder).bind(module.id, module.content.title, adapter)
    }

    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.module_category, parent, false)
        return CategoryViewHolder(view, viewPool, scrollStateHolder)
    }

    override fun onCloseToEnd() {
        if (loading || module.content.pagesLoaded >= module.content.pageCount) return
        loading = true
        model.nextCategoryPage(module.id)
    }

    override val id: Long
        get() = module.id

    override val itemViewType: Int
        get() = VIEW_TYPE

    override fun onGifClick(view: View, gif: Gif) {
        val tag = "gif clicked id ${gif.id}"
        breadcrumb(javaClass.simpleName, tag)
        activity.analytics.logEvent("gif_click", "id" to gif.id)

        // Passes the tapped gif to the swap preparation screen under a fully qualified extra key.
        val intent = Intent(activity, SwapPrepareActivity::class.java).apply {
            putExtra("source", "doublicat")
            putExtra("video.reface.apr.GIF", gif)
        }

        activity.startActivity(intent)
    }

    override fun onAnimatableSet(animatable: Animatable) {
        super.onAnimatableSet(animatable)
    }
}
