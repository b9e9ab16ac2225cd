/*
 * Runs the screen where the user captures a face: once camera permission is granted it shows a
 * CameraFragment, swaps in an ImageFragment holding the taken bitmap, and goes back to the camera
 * on retake. Callbacks from those fragments drive switchUI, which also shows or hides the gallery
 * button. When a face is confirmed, the activity either returns its id to the activity that asked
 * for a result, or stores it as the selected face and opens HomeActivity. If permission is denied,
 * a dialog that cannot be dismissed sends the user to app settings or closes the screen.
 */
package video.reface.apr.newimage

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.facebook.drawee.backends.pipeline.Fresco
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.billing.BuyActivity
import video.reface.apr.data.Face
import video.reface.apr.home.HomeActivity
import video.reface.apr.refaceApp
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

private val TAG = NewImageActivity::class.java.simpleName

class NewImageActivity : BaseActivity(),
    CameraFragment.Listener, ImageFragment.Listener {

    /**
     * Cleared rather than disposed in onStop, so the same container keeps taking the subscription
     * made on each onStart.
     */
    private val subs = CompositeDisposable()

    /**
     * Settings opens this app's system details page so camera access can be granted there; when
     * the user comes back, onStart asks for the permission again. Cancel finishes the activity,
     * and setCancelable(false) means Back cannot skip that choice.
     */
    private fun cameraPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.camera_permission_dialog_title)
            .setMessage(R.string.camera_permission_dialog_message)
            .setPositiveButton(R.string.dialog_settings) { _, _ ->
                analytics.logEvent("camera_permission_granted")
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", "video.reface.apr", null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_image)
        // Faces from the gallery are a paid feature: an unpaid user is offered the purchase.
        findViewById<View>(R.id.buttonGallery).setOnClickListener {
            if (refaceApp().billing.broPurchased) {
                switchUI(ImageGalleryFragment())
            } else {
                // The buy screen is told through previous_screen that it was opened from the
                // gallery button; this screen stays on the camera meanwhile.
                startActivityForResult(Intent(this, BuyActivity::class.java).putExtra("previous_screen", "gallery"), 42)
            }
        }

        val imagePipeline = Fresco.getImagePipeline()
        // The predicate matches every key, so every bitmap held in Fresco's memory cache is
        // dropped before a collection is requested.
        imagePipeline.bitmapMemoryCache.removeAll { true }
        System.gc()
    }

    override fun onStart() {
        super.onStart()
        // The subscription is added to subs and cleared in onStop, so a result arriving after the
        // activity stops is dropped. A screen already shown (a taken photo, the gallery) is kept.
        RxPermissions(this).request(Manifest.permission.CAMERA)
            .subscribe({ granted ->
                if (granted) {
                    // On a first start the container is empty, so a new CameraFragment is shown.
                    switchUI(supportFragmentManager.findFragmentById(R.id.fragment_container) ?: CameraFragment())
                } else {
                    breadcrumb(javaClass.simpleName, "camera permission denied")
                    // Runs on each onStart where permission is still denied, so the dialog appears
                    // again after every return to the screen.
                    cameraPermissionDialog()
                }
            }, { error ->
                sentryError(javaClass.simpleName, "error asking for camera permission", error)
            })
            .disposedBy(subs)
    }

    override fun onStop() {
        super.onStop()
        subs.clear()
    }

    /**
     * Both cameraClose and backendDenied just finish, so no result is set for a caller.
     */
    override fun cameraClose() {
        finish()
    }

    override fun firstSelfieTaken() {
        analytics.logEvent(
            "onboarding_photo_success",
            "source" to "camera"
        )
    }

    override fun backendDenied() {
        finish()
    }

    /**
     * replace leaves one fragment in the container, and the transaction is not added to the back
     * stack, so Back does not step through earlier screens.
     */
    private fun switchUI(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
        // The gallery is offered next to the camera only.
        findViewById<View>(R.id.buttonGallery).isVisible = fragment is CameraFragment
    }

    override fun cameraResult(bmp: Bitmap) {
        switchUI(ImageFragment(bmp))
    }

    override fun retake() {
        switchUI(CameraFragment())
    }

    /**
     * Called once the user accepts the face from ImageFragment.
     */
    override fun confirmImage(face: Face) {
        //load image into picasso
        Picasso.get().load(face.imageUrl).fetch()

        // callingActivity is non-null only when this screen was started for a result, so null
        // means it is the normal entry point.
        when(callingActivity){
            null -> {
                //start home
                refaceApp().prefs.selectedFaceId = face.id
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
            else -> {
                analytics.logEvent(
                    "gif_add_face_success",
                    "source" to "camera"
                )
                // The caller receives the new face's id under faceId along with RESULT_FIRST_USER.
                setResult(RESULT_FIRST_USER, Intent().putExtra("faceId", face.id))
                finish()
            }
        }
    }
}
