/*
 * Hosts one fragment in uploadGifContainer and swaps it according to the purchase state from
 * UploadGifViewModel. The observer compares that state with the fragment already there. Repeated
 * emissions of the same state, or a fragment restored after recreation, therefore start no new
 * transaction.
 */
package video.reface.apr.addgif

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import video.reface.apr.BaseActivity
import video.reface.apr.R

/**
 * The nav bar's add-GIF screen: the offer to buy while the user has no purchase, the device's GIFs
 * to upload once they have one.
 */
class UploadGifActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_gif)

        // The view model is scoped to the activity, so it and its purchase stream survive a
        // rotation.
        val model = ViewModelProvider(this).get(UploadGifViewModel::class.java)
        model.purchased.observe(this) { purchased ->
            val current = supportFragmentManager.findFragmentById(R.id.uploadGifContainer)
            // The fragment is only replaced when the purchase state changes what is shown.
            if (purchased && current !is GifGalleryFragment) {
                show(GifGalleryFragment())
            } else if (!purchased && current !is BuyToUploadGifFragment) {
                show(BuyToUploadGifFragment())
            }
        }
    }

    private fun show(fragment: Fragment) {
        // Uses replace so the container never holds more than one fragment; the transaction is not
        // added to the back stack.
        supportFragmentManager.beginTransaction()
            .replace(R.id.uploadGifContainer, fragment)
            .commit()
    }
}
