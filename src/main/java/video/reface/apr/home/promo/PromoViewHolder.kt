/*
 * Holds the promo banner view. bind loads the banner image through Fresco and stores the listener,
 * and any click on the whole view is forwarded to that listener.
 */
package video.reface.apr.home.promo

import android.net.Uri
import android.view.ViewGroup
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import video.reface.apr.R
import video.reface.apr.home.ModuleViewHolder

class PromoViewHolder(
    private val view: ViewGroup
) : ModuleViewHolder(view) {

    private var listener: PromoListener? = null

    fun bind(listener: PromoListener, imageUrl: String) {
        this.listener = listener
        val imageUri = Uri.parse(imageUrl)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).build()
        // Passing the banner's current controller lets Fresco reuse it when the holder is rebound
        // to another URL.
        val controller =
            Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(
                view.findViewById<SimpleDraweeView>(R.id.banner).controller
            ).build()
        view.findViewById<SimpleDraweeView>(R.id.banner).controller = controller
    }

    interface PromoListener {
        fun onBannerClick()
    }

    companion object {
        private val TAG = PromoViewHolder::class.java.simpleName
    }

    init {
        // Until bind has run, listener is null and clicks are ignored.
        view.setOnClickListener {
            listener?.onBannerClick()
        }
    }
}
