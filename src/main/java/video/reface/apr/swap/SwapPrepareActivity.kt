/*
 * Prepares a face swap for one gif: it sizes and plays the gif preview, adds one face row per
 * entry in gif.persons, and records each person's picked face in swapMap, keyed by person_id. A
 * click on a row's face stores chosenPersonId and opens FaceChooserDialog. The onFaceChosen
 * callback and the model.face observer then write to swapMap and redraw the row, found through
 * that id used as a view tag. The Let's go button is enabled or disabled from these picks.
 * goToSwap hands SwapActivity only the entries that hold a real face, which means any face other
 * than "Original".
 */
package video.reface.apr.swap

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

import video.reface.apr.R
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.facechooser.FaceChooserFragment
import video.reface.apr.refaceApp
import video.reface.apr.util.getUri

/**
 * Implements BlockerDialog.Listener for the thanks-dialog and ad callbacks, and
 * FaceChooserFragment.Listener for onFaceChosen.
 */
class SwapPrepareActivity : GifSwapActivity(), BlockerDialog.Listener, FaceChooserFragment.Listener {

    companion object {
        val TAG: String = SwapPrepareActivity::class.java.simpleName
        /**
         * Intent extra key under which goToSwap puts the filtered swap map.
         */
        val SWAPMAP = "swapmap"
    }

    private lateinit var model: SwapPrepareViewModel
    /**
     * Maps person id to picked face ids. Every write stores an empty array or a one-element array,
     * only the first element is read, and "Original" counts as no pick.
     */
    private lateinit var swapMap: MutableMap<String, Array<String>>
    /**
     * Person whose face was clicked last. It stays empty until the first click, and before that
     * the face observer falls back to the first person.
     */
    private var chosenPersonId: String = ""

    /**
     * The row is inflated with attachToRoot false and added explicitly at the end. Tagging it with
     * personId lets later code find it with findViewWithTag, and the person's swapMap entry starts
     * as an empty array.
     */
    private fun addFacesView(personId: String, imgUrl: String) {
        val facesView = layoutInflater.inflate(
            R.layout.multiple_faces,
            findViewById<LinearLayout>(R.id.facesPreviewContainer),
            false
        ) as ViewGroup

        val originalFace = facesView.findViewById<CircleImageView>(R.id.gifFace)
        val face = facesView.findViewById<CircleImageView>(R.id.face)

        swapMap[personId] = arrayOf()
        facesView.tag = personId

        Picasso
            .get()
            .load(imgUrl)
            .placeholder(R.drawable.circle_grey)
            .noFade()
            .into(originalFace)

        face.setOnClickListener {
            analytics.logEvent("gif_chageface")
            chosenPersonId = personId
            // faceId is null while the person has no pick yet. The dialog receives it as
            // highlight_face_id, together with the person count.
            val faceId = swapMap[personId]?.firstOrNull()
            FaceChooserDialog().apply {
                arguments = bundleOf(
                    "highlight_face_id" to faceId,
                    "persons_count" to gif.persons.size,
                    "target_version" to this@SwapPrepareActivity.refaceApp().config.faceVersions.gifs
                )
            }.show(supportFragmentManager, null)
        }
        findViewById<LinearLayout>(R.id.facesPreviewContainer).addView(facesView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_swap_prepare)

        // Locks the preview's aspect ratio to the gif's size, so a 480 by 270 gif gives "480:270".
        ConstraintSet().apply {
            clone(findViewById<ConstraintLayout>(R.id.videoContainer))
            setDimensionRatio(findViewById<SimpleDraweeView>(R.id.preview).id, "${gif.width}:${gif.height}")
            applyTo(findViewById<ConstraintLayout>(R.id.videoContainer))
        }

        findViewById<SimpleDraweeView>(R.id.preview).controller = Fresco
                .newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(gif.webp_path)).setAutoPlayAnimations(true).build()
    // The video loops once prepared, and setZOrderOnTop places its surface above the window
    // content.
    findViewById<VideoView>(R.id.video).setVideoURI(gif.path.toUri())
        findViewById<VideoView>(R.id.video).setOnPreparedListener { mp -> mp.isLooping = true }
        findViewById<VideoView>(R.id.video).setZOrderOnTop(true)
        findViewById<VideoView>(R.id.video).start()

        // With no saved face id, or with the "Original" placeholder, the button starts disabled.
        if (this@SwapPrepareActivity.refaceApp().prefs.selectedFaceId == "" || this@SwapPrepareActivity.refaceApp().prefs.selectedFaceId == "Original"
        ) {
            findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled = false
        }

        model = ViewModelProvider(this)[SwapPrepareViewModel::class.java]

        findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            finishAfterTransition()
        }

        findViewById<MaterialButton>(R.id.buttonLetsGo).setOnClickListener {
            val source = intent.getStringExtra("source")
            analytics.logEvent("gif_reface", "id" to gif.id, "source" to source)
            // When showSwapAds returns true, BlockerDialog is shown instead, and the swap then
            // starts from onAd or onDismissThanksDialog.
            if (showSwapAds(this@SwapPrepareActivity.refaceApp())) {
                BlockerDialog().apply {
                    arguments = bundleOf("previous_screen" to "ads")
                }.show(supportFragmentManager, BlockerDialog.TAG)
            } else {
                goToSwap()
            }
        }
        // Created before the rows are built, because addFacesView writes each person's entry. A
        // person with an empty preview_url gets the question_rounded drawable instead.
        swapMap = mutableMapOf()
        for (person in gif.persons) {
            val personPreview = if (person.preview_url.isNotEmpty()) {
                person.preview_url
            } else {
                resources.getUri(R.drawable.question_rounded).toString()
            }
            addFacesView(personId = person.person_id, personPreview)
        }

        // Each emitted face replaces the target person's entry with its id and redraws that
        // person's face. For "Original", the add_face drawable is shown instead of imageUrl, and
        // the button state is left unchanged here.
        model.face.observe(
            this,
            {
                val facesContainer = findViewById<LinearLayout>(R.id.facesPreviewContainer)
                val faceContainer =
                    facesContainer
                        .findViewWithTag<View>(gif.persons[0].person_id) // first faceView container
                var facePreview = faceContainer.findViewById<CircleImageView>(R.id.face) // first face Preview

                // Before any face click, chosenPersonId is empty and the observed face is assigned to
                // the first person. This needs at least one entry in gif.persons.
                if (chosenPersonId != "") {
                    val faceContainer = facesContainer.findViewWithTag<View>(chosenPersonId) // get faceView container from facesContainer as ViewGroup by chosenPersonId tag
                    facePreview = faceContainer.findViewById<CircleImageView>(R.id.face) // face Preview

                    swapMap[chosenPersonId] = arrayOf(it.id)
                } else {
                    swapMap[gif.persons[0].person_id] = arrayOf(it.id)
                }
                val url = resources.getUri(R.drawable.add_face).toString()
                val selectedFaceUrl = if (it.id != "Original") it.imageUrl else url
                Picasso
                    .get()
                    .load(selectedFaceUrl)
                    .noFade()
                    .into(facePreview)
            },
        )
    }

    /**
     * Playback pauses in onPause and restarts in onResume, so the video only runs while the screen
     * is in the foreground. stopPlayback in onDestroy releases the player.
     */
    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.video).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.video).stopPlayback()
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.video).start()
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the activity state has
     * been saved.
     */
    override fun onShowThanksDialog() {
        val blockerDialog = supportFragmentManager.findFragmentByTag(BlockerDialog.TAG)
        if (blockerDialog is BlockerDialog) {
            blockerDialog.dismissAllowingStateLoss()
        }
    }

    override fun onDismissThanksDialog() {
        goToSwap(false)
    }

    /**
     * Passes true so SwapActivity receives SHOW_ADS true, while onDismissThanksDialog passes
     * false.
     */
    override fun onAd() = goToSwap(true)

    override fun onFaceChosen(faceId: String) {
        // Relies on chosenPersonId having been set by the face click before the dialog opened.
        val faceContainer =
            findViewById<LinearLayout>(R.id.facesPreviewContainer)
                .findViewWithTag<View>(chosenPersonId) // get faceView container from facesContainer as ViewGroup by chosenPersonId tag
        val facePreview = faceContainer.findViewById<CircleImageView>(R.id.face)

        // With one person, the button simply follows whether the pick is a real face, and swapMap
        // is not written in this branch.
        if (gif.persons.size == 1) {
            findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled =
                faceId != "Original"
        } else if (gif.persons.size > 1) {
            if (faceId == "Original") {
                swapMap[chosenPersonId] = arrayOf(faceId)
                val url = resources.getUri(R.drawable.add_face).toString()
                Picasso
                    .get()
                    .load(url)
                    .noFade()
                    .into(facePreview)
                // Counts persons still without a real face. For example, three persons with one
                // "Original" entry and one empty entry gives 2, which is not 3, so the button
                // stays enabled. The button is disabled only when every person is unchosen.
                val unchosenCount = swapMap.filter {
                    (it.value.isEmpty() || it.value[0] == "Original")
                }.size
                findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled =
                    unchosenCount != gif.persons.size
            } else {
                findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled = true

                // For a real face, the entry and preview change only when faceId equals the saved
                // selectedFaceId, and the image is loaded through model.loadFace.
                if (this@SwapPrepareActivity.refaceApp().prefs.selectedFaceId == faceId) {
                    swapMap[chosenPersonId] = arrayOf(faceId)
                    model.loadFace(faceId).observe(
                        this,
                        {
                            Picasso.get().load(it.imageUrl).noFade().into(facePreview)
                        },
                    )
                }
            }
        }
    }

    private fun goToSwap(showAds: Boolean = false) {
        // Counts the swap before SwapActivity starts. Entries that are empty or "Original" are
        // then dropped, so {a: [f1], b: [Original], c: []} becomes {a: [f1]}.
        this@SwapPrepareActivity.refaceApp().swapsInSession++
        val correctSwapMap = swapMap.filterValues { value -> value.isNotEmpty() && value[0] != "Original" }
        startActivity(
            Intent(this, SwapActivity::class.java).apply {
                putExtra("video.reface.apr.GIF", gif)
                // The cast selects the Serializable overload of putExtra for the map.
                putExtra(SWAPMAP, correctSwapMap as Serializable)
                putExtra("SHOW_ADS", showAds)
            },
        )
    }
}
