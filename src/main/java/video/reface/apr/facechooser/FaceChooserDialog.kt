/*
 * Bottom sheet around a FaceChooserFragment, with a button that adds a new face through
 * NewImageActivity. The sheet's arguments are handed unchanged to the child, and target_version is
 * also set on the child when it attaches. A face returned by NewImageActivity goes through
 * onFaceChosen, the same FaceChooserFragment.Listener callback the dialog implements. That
 * callback stores the id in prefs, forwards it to a listener and dismisses the sheet.
 */
package video.reface.apr.facechooser

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import video.reface.apr.R
import video.reface.apr.newimage.FACE_ID
import video.reface.apr.newimage.NEW_FACE_REQUEST_CODE
import video.reface.apr.newimage.NEW_FACE_RESULT_CODE
import video.reface.apr.newimage.NewImageActivity
import video.reface.apr.refaceApp
import video.reface.apr.util.HasCallbackRegistry
import video.reface.apr.util.breadcrumb

/**
 * Sheet that hosts FaceChooserFragment. Arguments: highlight_face_id, persons_count,
 * target_version and callback_id. The chosen face becomes the selected face and goes to the
 * listener registered under callback_id in the host's CallbackRegistry, or else to the host
 * activity when it is a FaceChooserFragment.Listener.
 */
class FaceChooserDialog : BottomSheetDialogFragment(), FaceChooserFragment.Listener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_face_chooser, container, false)

    /**
     * This runs when the child attaches, before its own onCreate, so the child already has its
     * target version when it starts; without a target_version argument it gets ANY_VERSION.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is FaceChooserFragment) {
            childFragment.targetVersion =
                arguments?.getString("target_version") ?: FaceChooserFragment.ANY_VERSION
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child is added only on a fresh start; after recreation the fragment manager restores
        // the child itself, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.faceChooserContainer, FaceChooserFragment().apply {
                    arguments = this@FaceChooserDialog.arguments
                })
                .commit()
        }

        view.findViewById<MaterialButton>(R.id.buttonAddFace).setOnClickListener {
            breadcrumb(TAG, "add face clicked")
            // The activity is started from this fragment, so its result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(
                Intent(requireContext(), NewImageActivity::class.java),
                NEW_FACE_REQUEST_CODE
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, changes nothing and leaves the sheet open.
        if (requestCode == NEW_FACE_REQUEST_CODE && resultCode == NEW_FACE_RESULT_CODE) {
            data?.getStringExtra(FACE_ID)?.let(::onFaceChosen)
        }
    }

    override fun onFaceChosen(faceId: String) {
        refaceApp().prefs.selectedFaceId = faceId
        val callbackId = arguments?.getString("callback_id")
        // With a callback_id the listener comes only from the host activity's registry; if the
        // host has no registry or no entry, the face is still stored in prefs but no listener is
        // called.
        val listener = if (callbackId != null) {
            (activity as? HasCallbackRegistry)?.callbackRegistry?.get(callbackId)
        } else {
            activity
        }
        (listener as? FaceChooserFragment.Listener)?.onFaceChosen(faceId)
        // Allows dismissing even after the host's state has been saved, as can happen when this
        // runs from onActivityResult.
        dismissAllowingStateLoss()
    }

    companion object {
        private val TAG = FaceChooserDialog::class.java.simpleName
    }
}
