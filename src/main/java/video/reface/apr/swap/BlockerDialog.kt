/*
 * Decides when a swap must wait behind a paywall, and shows that paywall. For users without
 * broPurchased, showSwapAds compares the session's swap count with the configured interval.
 * BlockerDialog then offers a purchase, started by the hosting activity so that activity gets the
 * result, or an ad, which closes the dialog and hands control to the host through Listener.onAd.
 */
package video.reface.apr.swap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.billing.BuyActivity
import video.reface.apr.billing.PREVIOUS_SCREEN

/**
 * True when the user has not paid and has already made swapAdsInterval swaps in this session: the
 * next swap is then gated by BlockerDialog.
 */
fun showSwapAds(app: RefaceApp): Boolean =
    !app.billing.broPurchased && app.swapsInSession >= app.config.swapAdsInterval

/**
 * Asks an unpaid user to buy (BuyActivity, started by the activity for request 42, so a purchase
 * comes back as the thanks dialog) or to watch an ad (Listener.onAd). The attaching context must
 * implement Listener.
 */
class BlockerDialog : DialogFragment() {

    /**
     * Set in onAttach, so it is ready before any button can be pressed.
     */
    private lateinit var listener: Listener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Listener fails here, on attach, not later on a click.
        listener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_blocker_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dialog stays open behind the buy screen; the activity dismisses it after a purchase.
        view.findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
            // Started through the activity, not the fragment, so the result for request code 42
            // goes to the activity's onActivityResult.
            requireActivity().startActivityForResult(
                Intent(requireContext(), BuyActivity::class.java)
                    .putExtra(PREVIOUS_SCREEN, arguments?.getString(PREVIOUS_SCREEN)),
                42
            )
        }
        view.findViewById<MaterialButton>(R.id.buttonAd).setOnClickListener {
            // State loss is allowed so the click still works after the activity has saved its
            // state; the host is told about the ad only after the dismiss.
            dismissAllowingStateLoss()
            listener.onAd()
        }
    }

    interface Listener {
        fun onAd()
    }

    companion object {
        val TAG: String = BlockerDialog::class.java.simpleName
    }
}
