/*
 * Presents a bottom sheet with a close button and a choose button, and hands the choice on to
 * FaceChooserDialog. onCreateView inflates the layout, and onViewCreated wires both buttons. Close
 * only dismisses the sheet, while choose opens the chooser on the activity's fragment manager and
 * then dismisses this sheet. Breadcrumbs record creation and destruction by class name.
 */
package video.reface.apr.home.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import video.reface.apr.R
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.refaceApp
import video.reface.apr.util.breadcrumb

class OldFaceDialog : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(this::class.java.simpleName, ::onCreateView.name)

        return inflater.inflate(R.layout.fragment_old_face_dialog, container, false)
    }

    override fun onDestroy() {
        breadcrumb(this::class.java.simpleName, ::onDestroy.name)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<MaterialButton>(R.id.buttonChoose).setOnClickListener {
            // Passes the promo face version as the target, the stored selected face id to
            // highlight, and this dialog's own callback id, which is null when it was given no
            // arguments.
            FaceChooserDialog().apply {
                arguments = bundleOf(
                    "target_version" to this@OldFaceDialog.refaceApp().config.faceVersions.promo,
                    "highlight_face_id" to this@OldFaceDialog.refaceApp().prefs.selectedFaceId,
                    "callback_id" to this@OldFaceDialog.arguments?.getString("callback_id")
                )
            }.show(activity!!.supportFragmentManager, null)

            dismissAllowingStateLoss()
        }
    }
}
