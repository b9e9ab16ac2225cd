/*
 * Shows a bottom sheet of sharing and saving choices, each forwarded to a Listener that the
 * hosting context must implement. onAttach binds the listener, onCreateView inflates the layout,
 * and onViewCreated wires every choice. The close button only dismisses. Each other choice logs a
 * breadcrumb, requests dismissal and then calls its listener method, so the listener acts after
 * the sheet has begun closing.
 */
package video.reface.apr.share

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.util.breadcrumb

class ShareDialog : BottomSheetDialogFragment() {

    /**
     * Bound in onAttach, before any view exists, so click handlers never see it uninitialised.
     */
    private lateinit var listener: Listener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast with ClassCastException when the host context does not implement Listener.
        listener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_share_dialog, container, false)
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

        // Closing tells the listener nothing; it only dismisses. dismissAllowingStateLoss avoids a
        // failure if the host already saved its state.
        view.findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener { dismissAllowingStateLoss() }

        view.findViewById<LinearLayout>(R.id.igStory).setOnClickListener {
            breadcrumb(TAG, "stories clicked")
            // Dismissal is requested first; the listener call below still runs, since dismissing
            // does not stop this handler.
            dismissAllowingStateLoss()
            listener.onStories()
        }
        // Each remaining choice follows the same log, dismiss, notify order as the stories row.
        view.findViewById<TextView>(R.id.whatsApp).setOnClickListener {
            breadcrumb(TAG, "whatsapp clicked")
            dismissAllowingStateLoss()
            listener.onWhatsApp()
        }
        view.findViewById<TextView>(R.id.fbMessenger).setOnClickListener {
            breadcrumb(TAG, "facebook messenger clicked")
            dismissAllowingStateLoss()
            listener.onFBMessenger()
        }
        view.findViewById<TextView>(R.id.message).setOnClickListener {
            breadcrumb(TAG, "phone message app clicked")
            dismissAllowingStateLoss()
            listener.onMessage()
        }
        view.findViewById<TextView>(R.id.more).setOnClickListener {
            breadcrumb(TAG, "more clicked")
            dismissAllowingStateLoss()
            listener.onShareMore()
        }
        // Save goes through the listener like the share choices; the sheet itself performs no
        // saving.
        view.findViewById<TextView>(R.id.save).setOnClickListener {
            breadcrumb(TAG, "save clicked")
            dismissAllowingStateLoss()
            listener.onSave()
        }
    }

    interface Listener {
        fun onStories()
        fun onWhatsApp()
        fun onFBMessenger()
        fun onMessage()
        fun onShareMore()
        fun onSave()
    }

    companion object {
        /**
         * Simple class name, used as the breadcrumb tag for click events.
         */
        val TAG: String = ShareDialog::class.java.simpleName
    }
}
