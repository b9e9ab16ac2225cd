/*
 * Fills the shared MediaStore grid with GIF cells: the base adapter supplies each cell's view and
 * URI, and this class makes the holder and binds it with the listener it was given.
 */
package video.reface.apr.addgif

import android.net.Uri
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.util.MediaStoreGridAdapter

/**
 * Square previews of the GIFs in the MediaStore cursor, one per row of the cursor.
 */
class GifGalleryAdapter(
    private val listener: GifGalleryViewHolder.Listener
) : MediaStoreGridAdapter<GifGalleryViewHolder>() {

    override fun holder(view: SimpleDraweeView) = GifGalleryViewHolder(view)

    override fun bind(holder: GifGalleryViewHolder, uri: Uri) = holder.bind(uri, listener)
}
