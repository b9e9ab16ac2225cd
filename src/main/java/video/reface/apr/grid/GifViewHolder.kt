/*
 * Binds one Gif to a SimpleDraweeView: it sizes the view from the gif's width-to-height ratio,
 * loads the given uri through a Fresco controller and wires up clicks. When Fresco sets the final
 * image, its animatable goes to the holder's current listener, which decides whether to start it;
 * load failures are only logged. Because bind replaces the stored listener on each call, a
 * recycled holder reports to the most recent one.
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
import video.reface.apr.data.Gif

class GifViewHolder(private val simpleDraweeView: SimpleDraweeView, private val horizontal: Boolean, private val autoPlay: Boolean) : RecyclerView.ViewHolder(simpleDraweeView) {

    interface Listener {
        fun onGifClick(view: View, gif: Gif)
        /**
         * Default no-op, so an implementer only has to handle clicks.
         */
        fun onAnimatableSet(animatable: Animatable) {}
    }

    private var listener: Listener? = null

    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFailure(id: String, throwable: Throwable) {
            Log.i("DraweeUpdate", "Image failed to load: $throwable")
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            // A non-animated result has no animatable, so nothing is reported for it.
            if(animatable != null && listener != null) {
                listener?.onAnimatableSet(animatable)
            }
        }
    }

    fun bind(uri: Uri, gif: Gif, listener: Listener?) {
        this.listener = listener

        // For example, a 480 by 270 gif gives a ratio of about 1.78.
        val aspectRatio = gif.width.toFloat() / gif.height.toFloat()

        // Horizontal rows fill the parent's height and derive the width from the ratio, while
        // vertical columns fill the width and derive the height; a 300px column at a ratio of 1.5
        // gives a 200px-high cell.
        val layoutParams = if (horizontal) {
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.MATCH_PARENT)
        } else {
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT)
        }

        simpleDraweeView.aspectRatio = aspectRatio
        simpleDraweeView.layoutParams = layoutParams

        simpleDraweeView.controller =
            Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                .setControllerListener(controllerListener)
                .setOldController(simpleDraweeView.controller)
                .setAutoPlayAnimations(autoPlay)
                .build()

        // The lambda captures this call's listener and gif, not the field.
        simpleDraweeView.setOnClickListener { listener?.onGifClick(it, gif) }
    }

    fun unbind() {
        simpleDraweeView.setImageURI(null as String?)
    }
}
