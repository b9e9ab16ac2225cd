/*
 * Adapter for a vertical grid of stored Gifs, each shown by a GifViewHolder from its webp_path.
 */
package video.reface.apr.grid

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.R
import video.reface.apr.data.Gif

/**
 * Catalogue GIFs of a vertical grid. Animations are not auto-played: the listener starts each one
 * when its screen is resumed.
 */
class GifAdapter(private val listener: GifViewHolder.Listener) : RecyclerView.Adapter<GifViewHolder>() {

    private var gifs: List<Gif> = emptyList()

    fun setGifs(gifs: List<Gif>) {
        // The list is kept by reference, not copied, and notifyDataSetChanged rebinds every
        // visible item.
        this.gifs = gifs
        notifyDataSetChanged()
    }

    override fun getItemCount() = gifs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gif, parent, false) as SimpleDraweeView
        return GifViewHolder(view, horizontal = false, autoPlay = false)
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val gif = gifs[position]
        holder.bind(Uri.parse(gif.webp_path), gif, listener)
    }

    override fun onViewRecycled(holder: GifViewHolder) {
        // Releases what the holder bound before it is reused for another Gif.
        holder.unbind()
    }
}
