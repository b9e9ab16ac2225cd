/*
 * A bottom sheet that shows the thanks layout and closes from either of its two buttons. Every
 * dismissal is reported to one optional callback, set through setOnDismissListener, which returns
 * the dialog so calls can be chained.
 */
package video.reface.apr.billing

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.util.breadcrumb

class ThanksDialog : BottomSheetDialogFragment() {

    /**
     * This is a plain field, so a fragment recreated by the system starts with it null and runs no
     * callback.
     */
    private var dismissListener: (() -> Unit)? = null

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_thanks_dialog, container, false)
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismissal for any cause, including the two buttons below.
        dismissListener?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            // Allowing state loss lets a tap dismiss even after the host has saved its state,
            // where plain dismiss() would throw.
            dismissAllowingStateLoss()
        }

        requireView().findViewById<MaterialButton>(R.id.button).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    fun setOnDismissListener(listener: (() -> Unit)): ThanksDialog {
        dismissListener = listener
        return this
    }
}
