/*
 * Shows a looping background video with a buy button that opens BuyActivity. The video is set up
 * and started once when the view is created, and started again on each resume.
 */
package video.reface.apr.addgif

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import video.reface.apr.R
import video.reface.apr.billing.BuyActivity
import video.reface.apr.refaceApp

class BuyToUploadGifFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.fragment_buy_to_upload_gif,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Starts playback again each time the fragment returns to the foreground, because
        // onViewCreated starts it only once per view.
        requireView().findViewById<VideoView>(R.id.videoBg).start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<VideoView>(R.id.videoBg).apply {
            // Plays the configured add-GIF video from the URL that httpCache.getProxyUrl returns,
            // not from the raw config value.
            setVideoURI(refaceApp().httpCache.getProxyUrl(refaceApp().config.addGifScreenVideo).toUri())
            // Looping is turned on in the prepared callback, which is where the MediaPlayer is
            // handed over.
            setOnPreparedListener { it.isLooping = true }
            setZOrderOnTop(false)

            start()
        }

        requireView().findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
            val intent = Intent(activity, BuyActivity::class.java)
            // Tells the purchase screen which screen opened it.
            intent.putExtra("previous_screen", "add_gif")
            startActivity(intent)
        }
    }
}
