/*
 * Binds one Tenor GIF into a SimpleDraweeView cell: it sizes the cell from the first media entry's
 * nanogif dimensions, loads the given URI through Fresco and wires the click handler. The
 * controller listener reads the Listener field that bind stores, so the most recent bind decides
 * who receives onAnimatableSet once the animation is ready. Load failures are only logged.
 */
package video.reface.apr.grid

import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import video.reface.apr.tenor.TenorGif

class TenorGifViewHolder(
    private var simpleDraweeView: SimpleDraweeView
) : RecyclerView.ViewHolder(simpleDraweeView) {

    private var listener: Listener? = null

    fun bind(uri: Uri, gif: TenorGif, listener: Listener?) {
        this.listener = listener

        val layoutParams = simpleDraweeView.layoutParams
        // Width over height: dims of 200 and 100 give 2.0, so the cell fills the column width and
        // is half as tall.
        val aspectRatio =
            gif.media[0].nanogif.dims[0].toFloat() / gif.media[0].nanogif.dims[1]
        // Layout params are replaced only on the first bind or when the ratio changes, so a
        // recycled cell of the same shape avoids a new layout.
        if (layoutParams == null || simpleDraweeView.aspectRatio != aspectRatio) {
            val lp = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            simpleDraweeView.aspectRatio = aspectRatio
            simpleDraweeView.layoutParams = lp
        }

        simpleDraweeView.controller =
            Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                .setControllerListener(controllerListener)
                .setOldController(simpleDraweeView.controller)
                .build()
        simpleDraweeView.setOnClickListener { view -> listener?.onGifClick(view, gif) }
    }

    private val controllerListener = object : BaseControllerListener<ImageInfo>() {

        override fun onFailure(id: String, throwable: Throwable) {
            Log.i("DraweeUpdate", "Image failed to load: ${throwable}")
        }

        override fun onFinalImageSet(
            id: String?,
            imageInfo: ImageInfo?,
            animatable: Animatable?
        ) {
            animatable?.let { listener?.onAnimatableSet(it) }
        }
    }

    interface Listener {
        fun onGifClick(view: View, gif: TenorGif)
        fun onAnimatableSet(animatable: Animatable)
    }
}
