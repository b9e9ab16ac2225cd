/*
 * Binds one gallery item by loading the given URI into a Fresco drawee view, and reports taps
 * through Listener with that same URI.
 */
package video.reface.apr.addgif

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifGalleryViewHolder(private val simpleDraweeView: SimpleDraweeView) : RecyclerView.ViewHolder(simpleDraweeView) {

    fun bind(uri: Uri, listener: Listener) {
        // With the disk cache turned off, the decoded image is not written to Fresco's disk cache.
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .disableDiskCache()
            .build()
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(simpleDraweeView.controller)
            .build()
        simpleDraweeView.controller = controller
        simpleDraweeView.setOnClickListener { listener.onGifClick(uri) }
    }

    interface Listener {
        fun onGifClick(uri: Uri)
    }
}
