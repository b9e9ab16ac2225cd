/*
 * Adapter for one row of Gifs, with holders created as horizontal and auto-playing. The list is
 * shared with the caller and changed in place through insert and removeLast, each followed by the
 * matching range notice. One scroll listener instance is added when the adapter attaches to a
 * RecyclerView and removed on detach, so a reused adapter stops listening to its old list.
 */
package video.reface.apr.home.category

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.R
import video.reface.apr.data.Gif
import video.reface.apr.grid.GifViewHolder

/**
 * The GIFs of one category row. While attached to a list it listens to its scrolling and tells
 * closeToEndListener when fewer than visibleThreshold items are left past the last visible one.
 */
class CategoryAdapter(
    val closeToEndListener: CloseToEndListener,
    val gifs: MutableList<Gif>,
    private val listener: GifViewHolder.Listener
) : RecyclerView.Adapter<GifViewHolder>() {

    interface CloseToEndListener {
        fun onCloseToEnd()
    }

    val visibleThreshold = 5

    private val scrollListener = CategoryScrollListener(this)

    override fun getItemCount() = gifs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gif, parent, false) as SimpleDraweeView
        return GifViewHolder(view, horizontal = true, autoPlay = true)
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val gif = gifs[position]
        holder.bind(Uri.parse(gif.webp_path), gif, listener)
    }

    override fun onViewRecycled(holder: GifViewHolder) {
        holder.unbind()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
    }

    fun insert(position: Int, newGifs: List<Gif>) {
        // position may range from 0 to the current size; inserting at the size appends.
        gifs.addAll(position, newGifs)
        notifyItemRangeInserted(position, newGifs.size)
    }

    fun removeLast(count: Int) {
        // count must be between 0 and the list size. For example, 12 items and count 4 remove
        // positions 8 to 11.
        val from = gifs.size - count
        gifs.subList(from, gifs.size).clear()
        notifyItemRangeRemoved(from, count)
    }
}
