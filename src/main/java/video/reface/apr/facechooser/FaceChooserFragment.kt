/*
 * Shows the faces published by FaceChooserViewModel as a row of round images and reports taps to a
 * listener. onAttach resolves the listener, and onCreate creates the view model. onCreateView
 * inflates the normal or small layout. onViewCreated observes the model's faces and keeps the
 * container in step with each emission: it removes stale views, inflates missing ones keyed by
 * face id through the view tag, dims faces lacking targetVersion and rings one face.
 */
package video.reface.apr.facechooser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.fragment_face_chooser.*

import video.reface.apr.R
import video.reface.apr.data.Face
import video.reface.apr.util.breadcrumb

class FaceChooserFragment : Fragment() {
    companion object {
        private val TAG = FaceChooserFragment::class.java.simpleName
        const val ANY_VERSION = ""

    }

    internal var listener: FaceChooserFragment.Listener? = null
    private lateinit var model: FaceChooserViewModel
    /**
     * These flags are read when the view is created and on each face emission, so set them before
     * the fragment's view is created; later changes do not touch views already added.
     */
    var small = false
    var selectable = true
    var showOriginal = true
    var targetVersion = ANY_VERSION

    interface Listener {
        fun onFaceChosen(faceId: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment, when present, always wins: if it does not implement Listener, the
        // listener stays null and the hosting context is not tried.
        listener =
            if (parentFragment != null) {
                parentFragment as? Listener
            } else {
                context as? Listener
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to this fragment gives each chooser instance its own model, which
        // survives configuration changes.
        model = ViewModelProvider(this).get(FaceChooserViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                if (small) {
                    R.layout.fragment_face_chooser_small
                } else {
                    R.layout.fragment_face_chooser
                },
                container,
                false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the first emission from animating, so faces appear at once on a fresh view.
        var initialDraw = true
        val highLight = arguments?.getString("highlight_face_id")
        // Local to this view, so a recreated view starts unchosen and rings the highlight again
        // until the next tap.
        var faceChosen = false
        // Each emission pairs the model's chosen face id with the full list of faces.
        model.faces.observe(viewLifecycleOwner) { (chosenId, availableFaces) ->
            val facesToShow = if (showOriginal) {
                availableFaces
            } else {
                availableFaces.filter { it.id != "Original" }
            }

            if (!initialDraw) {
                TransitionManager.beginDelayedTransition(facesContainer)
            }
            initialDraw = false
            // Drop face views whose face is no longer in the list
            facesContainer.children
                    .filter { it.tag != null }
                    .filter { facesToShow.none { face -> face.id == it.tag } }
                    .toList()
                    .forEach { facesContainer.removeView(it) }
            // Only faces with no view yet are inflated, so existing views, their click listeners
            // and their alpha stay as they were.
            facesToShow
                    .filter { facesContainer.findViewWithTag<View>(it.id) == null }
                    .forEachIndexed { index, face ->
                        val layout = if (small) R.layout.face_chooser_face_small else R.layout.face_chooser_face
                        val view = layoutInflater.inflate(
                                layout, facesContainer, false)
                        val faceView = view.findViewById<CircleImageView>(R.id.face)
                        view.tag = face.id
                        Picasso.get().load(face.imageUrl).noFade().into(faceView)
                        // Non-selectable choosers still display faces but never report taps.
                        if (selectable) {
                            faceView.isClickable = true
                            faceView.setOnClickListener {
                                breadcrumb(TAG, "face chosen")
                                faceChosen = true
                                listener?.onFaceChosen(face.id)
                            }
                        }

                        // Dims a face whose versions lack targetVersion, unless targetVersion is
                        // ANY_VERSION or the face is "Original"; for example, a targetVersion of
                        // "v2" with versions ["v1"] gives alpha 0.3.
                        if (face.id != "Original" && targetVersion != ANY_VERSION
                                && targetVersion !in face.versions) {
                            view.alpha = 0.3F
                        }

                        facesContainer.addView(view, index)
                    }
            if (selectable) {
                // Ring the chosen face, or the highlighted one until the user picks
                facesToShow
                        .map { facesContainer.findViewWithTag<View>(it.id) }
                        .forEach { view ->
                            val ringedFaceId = if (faceChosen) chosenId else highLight ?: "Original"
                            if (view.tag == ringedFaceId) {
                                view.background = AppCompatResources.getDrawable(
                                    view.context,
                                    R.drawable.ring_thin
                                )
                                view.backgroundTintList = AppCompatResources.getColorStateList(
                                    view.context,
                                    R.color.colorBlue
                                )
                            } else {
                                // Clearing both the background and its tint removes the ring from
                                // a face that was ringed in an earlier emission.
                                view.background = null
                                view.backgroundTintList = null
                            }
                        }
            }
        }
    }
}
