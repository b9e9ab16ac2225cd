/*
 * Adapter for a vertical grid of TenorGif results that only grows. addData appends a page and
 * notifies just the inserted range, so existing items are not rebound.
 */
package video.reface.apr.grid

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.R
import video.reface.apr.tenor.TenorGif

/**
 * Tenor GIFs of a vertical grid, previewed by their first nanogif. Pages are appended as they
 * arrive.
 */
class TenorGifAdapter(private val listener: TenorGifViewHolder.Listener) :
    RecyclerView.Adapter<TenorGifViewHolder>() {

    private val gifs = mutableListOf<TenorGif>()

    fun addData(newGifs: List<TenorGif>) {
        val start = gifs.size
        gifs.addAll(newGifs)
        // start is the old size: with 20 items and a 10-item page, the insert notice covers
        // positions 20 to 29.
        notifyItemRangeInserted(start, newGifs.size)
    }

    override fun getItemCount() = gifs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TenorGifViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gif, parent, false) as SimpleDraweeView
        return TenorGifViewHolder(view)
    }

    override fun onBindViewHolder(holder: TenorGifViewHolder, position: Int) {
        val gif = gifs[position]
        // Every result needs at least one media entry; media[0] throws on an empty list.
        holder.bind(Uri.parse(gif.media[0].nanogif.url), gif, listener)
    }
}
