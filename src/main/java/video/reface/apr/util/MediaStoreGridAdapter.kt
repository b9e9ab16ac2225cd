/*
 * Adapts a MediaStore images cursor to a RecyclerView grid of square Fresco views. setCursor swaps
 * the data and redraws every row. onCreateViewHolder builds each cell in code and hands it to the
 * subclass's holder. onBindViewHolder moves the cursor to the row and passes the image's content
 * URI to bind. The cursor must include the _ID column, or binding throws.
 */
package video.reface.apr.util

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Square previews of the images in a MediaStore cursor, one per row of the cursor: [holder] makes
 * a row's view holder around its view, and [bind] shows the row's content URI in it.
 */
abstract class MediaStoreGridAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * Null until setCursor is called; while it is null the grid has no rows.
     */
    private var cursor: Cursor? = null

    fun setCursor(cursor: Cursor) {
        this.cursor = cursor
        notifyDataSetChanged()
    }

    abstract fun holder(view: SimpleDraweeView): VH

    abstract fun bind(holder: VH, uri: Uri)

    override fun getItemCount(): Int = cursor?.count ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = SimpleDraweeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Full width combined with aspect ratio 1 makes every preview a square, whatever the
            // column width.
            aspectRatio = 1f
        }
        return holder(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A bind that arrives before any cursor is set leaves the view as it is.
        val cursor = cursor ?: return
        cursor.moveToPosition(position)
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        bind(holder, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))
    }
}
