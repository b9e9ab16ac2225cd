package video.reface.apr.newimage

import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Square thumbnails of the images in the MediaStore cursor, one per row of the cursor.
 */
class ImageGalleryAdapter(
    private val listener: ImageGalleryViewHolder.Listener
) : RecyclerView.Adapter<ImageGalleryViewHolder>() {

    private var cursor: Cursor? = null

    fun setCursor(cursor: Cursor) {
        this.cursor = cursor
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = cursor?.count ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageGalleryViewHolder {
        val view = SimpleDraweeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            aspectRatio = 1f
        }
        return ImageGalleryViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageGalleryViewHolder, position: Int) {
        val cursor = cursor ?: return
        cursor.moveToPosition(position)
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        holder.bind(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
            listener
        )
    }
}
