/*
 * Binds one gallery image URI to a Fresco drawee view and reports taps on it through Listener.
 * Each bind builds a new request that decodes at a reduced size and skips the disk cache, then
 * swaps it in as the view's controller.
 */
package video.reface.apr.newimage

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ImageGalleryViewHolder(private val simpleDraweeView: SimpleDraweeView) : RecyclerView.ViewHolder(simpleDraweeView) {

    interface Listener {
        fun onImageClick(uri: Uri)
    }

    companion object {
        /**
         * Shared by every holder, so all thumbnails are decoded toward 360 by 360.
         */
        private val resizeOptions = ResizeOptions(360, 360)
    }

    fun bind(uri: Uri, listener: Listener) {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
            .disableDiskCache()
            .setResizeOptions(resizeOptions)
            .build()

        simpleDraweeView.controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setOldController(simpleDraweeView.controller)
            .build()

        // Replaced on every bind, so a recycled holder reports its current URI.
        simpleDraweeView.setOnClickListener {
            listener.onImageClick(uri)
        }
    }
}
