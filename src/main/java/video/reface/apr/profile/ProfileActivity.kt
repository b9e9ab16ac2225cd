/*
 * Profile screen that opens EditFacesActivity, shows the purchase state from SettingsViewModel and
 * opens SwapPrepareActivity for a tapped GIF. The purchase label follows settings.purchased. The
 * erase button asks for confirmation before calling settings.eraseData, and the outcome comes back
 * as an event on settings.erased.
 */
package video.reface.apr.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.data.Gif
import video.reface.apr.grid.GifListener
import video.reface.apr.swap.SwapPrepareActivity

/**
 * The nav bar's profile screen: starred GIFs (FavoritesFragment, which reports taps here), a way
 * to edit faces, the purchase state and erasing the user's data.
 */
class ProfileActivity : BaseActivity(), GifListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        findViewById<View>(R.id.buttonEditFaces).setOnClickListener {
            startActivity(Intent(this, EditFacesActivity::class.java))
        }

        // Activity-scoped, so erasing in progress and the purchase state survive a configuration
        // change.
        val settings = ViewModelProvider(this).get(SettingsViewModel::class.java)
        settings.purchased.observe(this) { purchased ->
            findViewById<TextView>(R.id.purchaseState).setText(
                if (purchased) R.string.profile_purchased else R.string.profile_not_purchased
            )
        }

        findViewById<View>(R.id.buttonEraseData).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.profile_erase_confirm_title)
                .setPositiveButton(R.string.profile_erase_confirm_yes) { _, _ ->
                    settings.eraseData()
                }
                .setNegativeButton(R.string.profile_erase_confirm_no) { _, _ -> }
                .create()
                .show()
        }
        // A null from getContentIfNotHandled shows no toast; otherwise true shows the done message
        // and false shows the failed one.
        settings.erased.observe(this) { event ->
            event.getContentIfNotHandled()?.let { erased ->
                Toast.makeText(
                    this,
                    if (erased) R.string.profile_erase_done else R.string.profile_erase_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onGifClick(view: View, gif: Gif) {
        // Passes the tapped Gif itself as an extra, so Gif must be a type that putExtra accepts,
        // such as Parcelable or Serializable.
        startActivity(Intent(this, SwapPrepareActivity::class.java).apply {
            putExtra("source", "doublicat")
            putExtra("video.reface.apr.GIF", gif)
        })
    }
}
