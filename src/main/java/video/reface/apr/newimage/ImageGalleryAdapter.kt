/*
 * Binds each image Uri from MediaStoreGridAdapter to an ImageGalleryViewHolder, which passes
 * clicks to the given listener.
 */
package video.reface.apr.newimage

import android.net.Uri
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.util.MediaStoreGridAdapter

/**
 * Square thumbnails of the images in the MediaStore cursor, one per row of the cursor.
 */
class ImageGalleryAdapter(
    private val listener: ImageGalleryViewHolder.Listener
) : MediaStoreGridAdapter<ImageGalleryViewHolder>() {

    override fun holder(view: SimpleDraweeView) = ImageGalleryViewHolder(view)

    override fun bind(holder: ImageGalleryViewHolder, uri: Uri) = holder.bind(uri, listener)
}
