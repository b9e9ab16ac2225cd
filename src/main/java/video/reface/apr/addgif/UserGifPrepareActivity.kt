/*
 * Previews a user-supplied GIF or MP4 and lets the user assign a face to each person in it before
 * starting a swap. onCreate reads the UserGif from the intent, sizes and plays the preview, adds
 * one tappable row per person and seeds swapMap with an empty array per person_id. Faces arrive
 * through the model.face observer and through the onFaceChosen listener callback, and both write
 * into swapMap and the row images. chosenPersonId is shared state: a row tap sets it, and both
 * paths read it. The Let's Go handler passes only persons with a real face to UserGifSwapActivity.
 */
package video.reface.apr.addgif

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_swap_prepare.*
import kotlinx.android.synthetic.main.multiple_faces.view.*
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.facechooser.FaceChooserFragment
import video.reface.apr.refaceApp
import video.reface.apr.swap.SwapPrepareViewModel
import video.reface.apr.util.getUri

class UserGifPrepareActivity : BaseActivity(), FaceChooserFragment.Listener {
    private lateinit var model: SwapPrepareViewModel
    private lateinit var gif: UserGif
    /**
     * Stays empty until a face row is tapped, so the observer treats empty as "no row chosen yet"
     * and targets the first person instead.
     */
    private var chosenPersonId: String = ""

    /**
     * Maps person_id to an array holding at most one face id; an empty array means nothing chosen
     * and "Original" means keep that person unchanged.
     */
    private lateinit var swapMap: MutableMap<String, Array<String>>

    companion object {
        val TAG: String = UserGifPrepareActivity::class.java.simpleName
        // Used in the analytics event when the intent carries no tenor_gif_id.
        const val DEFAULT_TENOR_GIF_ID = 999L
        val USER_GIF_SWAPMAP = "user_gif_swapmap"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swap_prepare)

        // Returning here leaves gif uninitialized, which is why onDestroy checks isInitialized
        // before touching it.
        if (!intent.hasExtra("USER_GIF")) {
            Log.e(TAG, "no gif supplied")
            finish()
            return
        }
        // hiding the star button
        findViewById<FloatingActionButton>(R.id.buttonStar).visibility = View.GONE

        gif = intent.getParcelableExtra("USER_GIF")!!


        // size the preview to the gif's aspect ratio
        val constraintSet = ConstraintSet()
        constraintSet.clone(videoContainer)
        // A 480x270 gif gives the ratio string "480:270", so the preview keeps that shape whatever
        // width the container has.
        constraintSet.setDimensionRatio(preview.id, "${gif.width}:${gif.height}")
        constraintSet.applyTo(videoContainer)

        // video_path is url to mp4
        if (gif.isMp4) {
            video.setVideoURI(Uri.parse(gif.video_path))
            // Looping can only be set on the MediaPlayer once it is prepared, so it is done in the
            // listener while start is requested right away.
            video.setOnPreparedListener {
                it.isLooping = true
            }
            video.start()
        } else {
            preview.controller =
                Fresco.newDraweeControllerBuilder()
                    .setImageRequest(
                        ImageRequest.fromUri(gif.video_path)
                    )
                    .setAutoPlayAnimations(true)
                    .build()
        }



        // The button starts disabled when the stored face is empty or "Original"; later face
        // choices re-enable it.
        if (refaceApp(this).prefs.selectedFaceId == "" || refaceApp(this).prefs.selectedFaceId == "Original"
        ) {
            buttonLetsGo.isEnabled = false
        }
        model = ViewModelProvider(this).get(SwapPrepareViewModel::class.java)

        buttonBack.setOnClickListener {
            finishAfterTransition()
        }

        buttonLetsGo.setOnClickListener {
            val source = intent.getStringExtra("source")
            val tenorId = intent.getLongExtra("tenor_gif_id", DEFAULT_TENOR_GIF_ID)

            if (source == "tenor") {
                analytics.logEvent("gif_reface", "id" to tenorId, "source" to source)
            } else {
                analytics.logEvent("user_gif_reface", "id" to gif.video_id, "source" to source)
            }

            // Counts this swap in the app-wide session counter before leaving the screen.
            refaceApp(this).swapsInSession++

            // only persons with a real face chosen are swapped
            val filteredSwapMap =
                swapMap.filterValues { it.isNotEmpty() && it[0] != "Original" }

            // The extra holds only persons whose first id is not "Original". For example, {a:[f1],
            // b:[], c:[Original]} becomes {a:[f1]}. The cast selects the Serializable overload of
            // putExtra.
            val intent = Intent(this, UserGifSwapActivity::class.java).also {
                it.putExtra("USER_GIF", gif)
                it.putExtra("source", source)
                it.putExtra(USER_GIF_SWAPMAP, filteredSwapMap as java.io.Serializable)
            }

            startActivity(intent)
        }

        // creating map |person_id : face_id|
        swapMap = mutableMapOf()
        val inflater = layoutInflater
        gif.persons.forEach {
            val multipleFaces =
                inflater.inflate(
                    R.layout.multiple_faces,
                    facesPreviewContainer,
                    false
                ) as ViewGroup

            val gifFace = multipleFaces.gifFace
            val face = multipleFaces.face
            val personId = it.person_id

            // Every person gets an entry up front, so later lookups and the empty-or-Original
            // counts cover all persons.
            swapMap[personId] = arrayOf() //putting person_id

            // The tag lets the observer and onFaceChosen find this row with findViewWithTag.
            multipleFaces.tag = personId //setting tag
            Picasso.get().load(it.preview_url).placeholder(R.drawable.circle_grey).noFade()
                .into(gifFace)

            face.setOnClickListener {
                analytics.logEvent("gif_chageface")
                chosenPersonId = personId
                // The person's current face id, or null if none, is sent to the dialog as
                // highlight_face_id.
                val faceId = swapMap[personId]?.let {
                    it.firstOrNull()
                }

                //open dialog to pick face
                val dialog = FaceChooserDialog().apply {
                    arguments = bundleOf(
                        "highlight_face_id" to faceId,
                        "persons_count" to gif.persons.size,
                        "target_version" to refaceApp(this@UserGifPrepareActivity).config.faceVersions.gifs
                    )
                }
                dialog.show(supportFragmentManager, null)
            }
            facesPreviewContainer.addView(multipleFaces)
        }

        //face selection (inc. from dialog) observe if id is Original or face isn't selected

        model.face.observe(this,
            { face ->
                val personId = gif.persons[0].person_id

                // Before any row is tapped, an incoming face is assigned to the first person, so a
                // single-person gif gets the stored face by default.
                val view = facesPreviewContainer.findViewWithTag<View>(personId)
                var faceView = view?.findViewById<ImageView>(R.id.face)
                //choose 1st face by default and set on map

                if (chosenPersonId != "") {
                    // if user selected picture from dialog
                    val view = facesPreviewContainer.findViewWithTag<View>(chosenPersonId)
                    faceView = view.findViewById<ImageView>(R.id.face)
                    // After a tap, the face goes to the tapped person and its row image instead of
                    // the first person's.
                    swapMap[chosenPersonId] = arrayOf(face.id)
                } else {
                    swapMap[personId] = arrayOf(face.id)
                }

                // "Original" shows the add_face drawable rather than a face image.
                if (face.id != "Original") {
                    Picasso.get().load(face.imageUrl).noFade().into(faceView)
                } else {
                    Picasso.get().load(
                        resources.getUri(
                            R.drawable.add_face
                        ).toString()
                    ).noFade()
                        .into(faceView)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The VideoView is only used for mp4 gifs, so playback control is skipped otherwise. With no
        // gif supplied, onCreate finished before gif was set.
        if (::gif.isInitialized && gif.isMp4) {
            video.stopPlayback()
        }
    }

    override fun onFaceChosen(faceId: String) {
        var view = facesPreviewContainer.findViewWithTag<View>(chosenPersonId)
        var faceView = view.findViewById<ImageView>(R.id.face)

        // With one person, the button simply follows whether the chosen id is "Original".
        if (gif.persons.size == 1) { //user should have just 1 person, chosen face at 1st position
            buttonLetsGo.isEnabled = faceId != "Original"
        } else if (gif.persons.size > 1) {
            if (faceId != "Original") {
                buttonLetsGo.isEnabled = true
                // With several persons, a non-Original face is written to the map and loaded into
                // the row only when it matches prefs.selectedFaceId.
                if (refaceApp(this).prefs.selectedFaceId == faceId) {
                    swapMap[chosenPersonId] = arrayOf(faceId)
                    model.loadFace(faceId).observe(this, { face ->
                        Picasso.get().load(face.imageUrl).noFade().into(faceView)
                    })
                }
            } else if (faceId == "Original") {
                swapMap[chosenPersonId] = arrayOf(faceId)
                Picasso.get().load(resources.getUri(R.drawable.add_face).toString()).noFade()
                    .into(faceView)
                // Counts persons with no face or "Original"; the button stays enabled unless that
                // is everyone. For example, 3 persons with {a:[Original], b:[], c:[f2]} gives a
                // count of 2, which is not 3, so the button is enabled.
                val filteredSwapMap =
                    swapMap.filterValues { it.isEmpty() || it[0] == "Original" }
                val nullCount = filteredSwapMap.size
                buttonLetsGo.isEnabled = nullCount != gif.persons.size
            }
        }
    }

    /**
     * Playback is paused only for MP4s, because GIFs play through the Fresco controller instead.
     */
    override fun onPause() {
        super.onPause()
        if (gif.isMp4) {
            video.pause()
        }
    }

    /**
     * Playback resumes when the screen returns; for GIFs, Fresco handles animation itself.
     */
    override fun onResume() {
        super.onResume()
        if (gif.isMp4) {
            video.start()
        }
    }

}
