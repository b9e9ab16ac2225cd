/*
 * Shows a bottom sheet of share targets and hands each tap to a Listener that the hosting context
 * must implement. onAttach binds that listener, onCreateView inflates the layout and onViewCreated
 * wires the buttons. Only the close and done buttons dismiss the sheet, and they tell the listener
 * first; share taps leave the sheet open.
 */
package video.reface.apr.share

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.util.breadcrumb

class PromoShareDialog : BottomSheetDialogFragment() {

    /**
     * Set in onAttach, which runs before onViewCreated, so every click handler below finds it
     * initialised.
     */
    private lateinit var listener: Listener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only the attaching context is checked. A host that does not implement Listener fails
        // here with ClassCastException rather than on the first tap.
        listener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_promo_share_dialog, container, false)
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            // onClose runs before the dismissal, so the listener is told while the sheet is still
            // showing. dismissAllowingStateLoss also works after the host has saved its state.
            listener.onClose()
            dismissAllowingStateLoss()
        }

        // The done button behaves exactly like the close button.
        view.findViewById<MaterialButton>(R.id.done).setOnClickListener {
            listener.onClose()
            dismissAllowingStateLoss()
        }

        // Share targets only log and forward the tap; the sheet stays open, and dismissing is left
        // to the close or done buttons.
        view.findViewById<LinearLayout>(R.id.whatsApp).setOnClickListener {
            breadcrumb(TAG, "whatsapp clicked")
            listener.onWhatsApp()
        }
        view.findViewById<LinearLayout>(R.id.messenger).setOnClickListener {
            breadcrumb(TAG, "fb messenger clicked")
            listener.onMessenger()
        }
        view.findViewById<LinearLayout>(R.id.ig).setOnClickListener {
            breadcrumb(TAG, "instagram clicked")
            listener.onInstagram()
        }
        view.findViewById<LinearLayout>(R.id.more).setOnClickListener {
            breadcrumb(TAG, "more clicked")
            listener.onShareMore()
        }
    }

    interface Listener {
        fun onClose()
        fun onWhatsApp()
        fun onMessenger()
        fun onInstagram()
        fun onShareMore()
    }

    companion object {
        /**
         * Simple class name, used as the breadcrumb tag by the click handlers.
         */
        val TAG: String = PromoShareDialog::class.java.simpleName
    }
}
