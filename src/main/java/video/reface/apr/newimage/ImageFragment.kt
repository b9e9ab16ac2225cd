/*
 * Shows a captured camera bitmap, sends it to NewImageViewModel for face detection, and lets the
 * user retake or accept it. The host context must implement Listener, and every outcome the user
 * picks leaves through it. Detection results arrive on imageInfo. Success reveals the hidden Use
 * button and draws corner marks over the first face, and failure shows an error dialog. Pressing
 * Use starts saveFace, whose face result either hands the face to the host or offers a retry.
 */
package video.reface.apr.newimage

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.data.Face
import video.reface.apr.refaceApp
import video.reface.apr.reface.ImageInfo
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogRetry

class ImageFragment() : Fragment() {

    // The bitmap travels in the arguments, so the fragment manager can create the fragment again.
    constructor(cameraBitmap: Bitmap) : this() {
        arguments = bundleOf("cameraBitmap" to cameraBitmap)
    }

    /**
     * Read from the arguments on every access rather than cached; the !! throws if the fragment
     * was built without the bitmap, as with the empty constructor alone.
     */
    private val cameraBitmap: Bitmap
        get() = requireArguments().getParcelable("cameraBitmap")!!

    interface Listener {
        fun confirmImage(face: Face)
        fun firstSelfieTaken()
        fun retake()
        fun backendDenied()
    }

    private lateinit var model: NewImageViewModel
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The attaching context must implement Listener; any other context fails here at attach
        // time rather than later, when a callback is due.
        this.listener = context as? Listener
            ?: throw ClassCastException(context.toString() + " should implement " + Listener::class.java.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so its LiveData outlives a view rebuild and
        // is observed again in onViewCreated.
        model = ViewModelProvider(this).get(NewImageViewModel::class.java)

        // Detection starts as soon as the fragment is created, before any view exists; the result
        // is held in imageInfo until the view observes it.
        model.createFace(cameraBitmap)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_processed_image,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.image).setImageBitmap(cameraBitmap)

        ConstraintSet().apply {
            clone(view as ConstraintLayout)
            // A bitmap of 1080 by 1920 gives the ratio "1080:1920", so the image view keeps the
            // photo's shape and the face box fractions below line up with the picture.
            setDimensionRatio(
                requireView().findViewById<ImageView>(R.id.image).id,
                cameraBitmap.width.toString() + ":" + cameraBitmap.height.toString()
            )
            applyTo(view)
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonRetake).setOnClickListener {
            breadcrumb(TAG, "retake clicked")
            listener?.retake()
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonUse).setOnClickListener {
            breadcrumb(TAG, "use clicked")
            // The onboarding callback fires before saving starts, and only while the preference
            // asks for onboarding.
            if (refaceApp().prefs.shouldShowOnboarding) {
                listener?.firstSelfieTaken()
            }

            requireView().findViewById<ProgressBar>(R.id.progress).isVisible = true
            model.saveFace()
        }

        // Kept hidden until detection succeeds, so the user cannot start saveFace before a face
        // result has arrived.
        requireView().findViewById<FloatingActionButton>(R.id.buttonUse).isVisible = false

        model.imageInfo.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LiveResult.Success -> {
                    requireView().findViewById<ProgressBar>(R.id.progress).isVisible = false
                    requireView().findViewById<FloatingActionButton>(R.id.buttonUse).isVisible =
                        true
                    showImageInfo(it.value)
                }
                is LiveResult.Failure -> {
                    requireView().findViewById<ProgressBar>(R.id.progress).isVisible = false

                    // Retake and backend-denied choices from the error dialog go back to the host;
                    // if the fragment has no activity, no dialog is shown.
                    activity?.showFaceErrors(
                        it.exception,
                        R.string.camera_retake_dialog_message,
                        { listener?.retake() },
                        { listener?.backendDenied() }
                    )
                }
            }
        })

        // Filled by saveFace: success hands the face to the host, and failure offers a retry
        // dialog that leads back to retake.
        model.face.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LiveResult.Success -> {
                    listener?.confirmImage(it.value)
                }
                is LiveResult.Failure -> {
                    dialogRetry { listener?.retake() }
                }
            }
        })
    }

    // Draws the corners of the first face's bounding box, anchored to guidelines
    fun showImageInfo(imageInfo: ImageInfo) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.bboxContainer))

        val imageWidth = imageInfo.width.toFloat()
        val imageHeight = imageInfo.height.toFloat()

        // Ids are handed out in order from 1: the four guidelines take 1 to 4 and the eight corner
        // segments take 5 to 12.
        var guideId = 1

        // Only the first face in the map's iteration order gets a box; with no faces nothing is
        // drawn and the cloned set is applied unchanged.
        imageInfo.faces.values.take(1).forEach { face ->
            val left = face.bbox[0][0] / imageWidth
            val top = face.bbox[0][1] / imageHeight
            val right = face.bbox[1][0] / imageWidth
            val bot = face.bbox[1][1] / imageHeight

            val guideT = guideId++
            val guideB = guideId++
            val guideL = guideId++
            val guideR = guideId++

            constraintSet.create(guideT, ConstraintSet.HORIZONTAL_GUIDELINE)
            constraintSet.create(guideB, ConstraintSet.HORIZONTAL_GUIDELINE)
            constraintSet.create(guideL, ConstraintSet.VERTICAL_GUIDELINE)
            constraintSet.create(guideR, ConstraintSet.VERTICAL_GUIDELINE)
            constraintSet.setGuidelinePercent(guideT, top)
            constraintSet.setGuidelinePercent(guideB, bot)
            constraintSet.setGuidelinePercent(guideL, left)
            constraintSet.setGuidelinePercent(guideR, right)

            fun addSegment(layout: Int, topSide: Int, leftSide: Int) {
                val segment = layoutInflater.inflate(
                    layout,
                    requireView().findViewById<ConstraintLayout>(R.id.bboxContainer),
                    false
                )
                // The size is read from the inflated layout params before adding, then copied into
                // the constraint set so applyTo keeps the segment's own size.
                segment.id = guideId++
                val width = segment.layoutParams.width
                val height = segment.layoutParams.height

                requireView().findViewById<ConstraintLayout>(R.id.bboxContainer).addView(segment)

                // A segment at the top guide aligns its top edge to that guide and one at the
                // bottom guide aligns its bottom edge, so each mark sits inside the box; left and
                // right work the same way below. Any other id throws.
                val topSideN = when (topSide) {
                    guideT -> ConstraintSet.TOP
                    guideB -> ConstraintSet.BOTTOM
                    else -> throw RuntimeException("wrong y guide")
                }

                val leftSideN = when (leftSide) {
                    guideL -> ConstraintSet.LEFT
                    guideR -> ConstraintSet.RIGHT
                    else -> throw RuntimeException("wrong x guide")
                }

                constraintSet.connect(segment.id, topSideN, topSide, topSideN)
                constraintSet.connect(segment.id, leftSideN, leftSide, leftSideN)
                constraintSet.constrainWidth(segment.id, width)
                constraintSet.constrainHeight(segment.id, height)
            }

            // Each corner gets one horizontal and one vertical segment, which together mark all
            // four corners of the box.
            addSegment(R.layout.face_box_segment_h, guideT, guideL)
            addSegment(R.layout.face_box_segment_v, guideT, guideL)

            addSegment(R.layout.face_box_segment_h, guideT, guideR)
            addSegment(R.layout.face_box_segment_v, guideT, guideR)

            addSegment(R.layout.face_box_segment_h, guideB, guideL)
            addSegment(R.layout.face_box_segment_v, guideB, guideL)

            addSegment(R.layout.face_box_segment_h, guideB, guideR)
            addSegment(R.layout.face_box_segment_v, guideB, guideR)
        }

        // All guidelines and segment constraints reach the container in this one call; until then
        // the added segments have no position.
        constraintSet.applyTo(requireView().findViewById(R.id.bboxContainer))
    }

    companion object {
        /**
         * Used as the tag for the breadcrumbs logged on button clicks.
         */
        val TAG: String = ImageFragment::class.java.simpleName
    }
}
