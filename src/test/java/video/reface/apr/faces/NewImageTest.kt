/*
 * Drives NewImageActivity from the camera, through the upload, to a saved face. A BackendServer or
 * startBackendBehind on 8787 answers addimage. cameraController grants the camera permission and
 * registers a back camera before building the activity. capture feeds a JPEG into CameraFragment's
 * callback, after which ImageFragment shows the photo and the face box. Using the face saves a
 * crop, selects it and starts HomeActivity. Every server started is recorded in stops and shut
 * down in tearDown, and the registered camera info is cleared there too.
 */
package video.reface.apr.faces

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.android.billingclient.api.Purchase
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.billing.BuyActivity
import video.reface.apr.dialogShowing
import video.reface.apr.home.HomeActivity
import video.reface.apr.idle
import video.reface.apr.newimage.CameraFragment
import video.reface.apr.newimage.ImageFragment
import video.reface.apr.newimage.ImageGalleryFragment
import video.reface.apr.newimage.NewImageActivity
import video.reface.apr.startBackendBehind
import video.reface.apr.startPicasso
import video.reface.apr.waitFor

/** A 320x240 photo as a real JPEG. */
private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
    // A solid-colour 320x240 bitmap compressed as JPEG at quality 90, so decoders see a real image
    // of known size.
    Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        .compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/** A face from the camera or from the gallery, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewImageTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    // Each started server adds its stop, and tearDown runs them all, so no port stays bound into
    // the next test.
    private val stops = mutableListOf<() -> Unit>()

    @Before
    fun setUp() = startPicasso()

    @After
    fun tearDown() {
        stops.forEach { it() }
        // Removes the camera registered by cameraController, so the next test starts with no
        // camera.
        ShadowCamera.clearCameraInfo()
    }

    // Starts the server and records its stop for tearDown.
    private fun startBackend() =
        BackendServer().also { it.start(8787); stops += it::stop }

    /** A backend whose addimage answers the way the server does when it finds no face (412, code 0). */
    private fun startBackendFindingNoFace() {
        // Returns 412 with code 0 only for paths ending in /addimage; for any other path the
        // lambda gives null.
        stops += startBackendBehind { ex ->
            if (ex.requestURI.path.endsWith("/addimage")) 412 to """{"error":{"code":0,"message":"no face"}}""".toByteArray() else null
        }
    }

    // The fragment in the container shows which step is on screen: camera, image or gallery.
    private fun NewImageActivity.current() =
        supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun openCamera(): NewImageActivity = cameraController().get()

    private fun cameraController(): ActivityController<NewImageActivity> {
        // Permission and camera are set before setup, so the activity goes straight to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // also { idle() } drains the tasks posted during setup, such as the fragment transaction.
        return Robolectric.buildActivity(NewImageActivity::class.java).setup().also { idle() }
    }

    /** The host's camera delivers empty data, so the picture arrives here as a real JPEG. */
    private fun capture(activity: NewImageActivity): ImageFragment {
        (activity.current() as CameraFragment).pictureCallback.onPictureTaken(jpeg(), null)
        idle()
        return activity.current() as ImageFragment
    }

    // side is the expected crop edge. The 320x240 photo has a short side of 240, half of that is
    // 120, so callers pass 120.
    private fun assertHomeOpensWithSavedFace(activity: NewImageActivity, side: Int) {
        waitFor("home") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A non-null row for the selected id shows the face was both saved and selected.
        val face = app.db.faceDao().load(app.prefs.selectedFaceId).subscribeOn(Schedulers.io()).blockingGet()
        assertNotNull(face)
        val bytes = File(Uri.parse(face.imageUrl).path!!).readBytes()
        val crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The backend's box is a centred square of half the short side.
        assertEquals(side, crop.width)
        assertEquals(side, crop.height)
        // The screen finishes once home has been started.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraPhotoUploadedAndUsedBecomesTheSelectedFace() {
        startBackend()
        val activity = openCamera()
        val image = capture(activity)
        val use = image.requireView().findViewById<View>(R.id.buttonUse)
        // The use button appears only after the server's face box has arrived.
        waitFor("the face box") { use.isVisible }
        // Eight corner segments (besides the four guidelines they hang on).
        assertEquals(8, image.requireView().findViewById<ViewGroup>(R.id.bboxContainer).children.count { it !is Guideline })

        use.performClick()
        assertHomeOpensWithSavedFace(activity, 120)
    }

    @Test
    fun takenPhotoStaysWhenTheAppReturnsAndWhenTheScreenIsRecreated() {
        startBackend()
        val controller = cameraController()
        capture(controller.get())

        // Going to the background and back must keep the taken photo on screen.
        controller.pause().stop().restart().resume()
        idle()
        assertTrue(controller.get().current() is ImageFragment)

        // recreate destroys and rebuilds the activity, so the photo must come back from saved
        // state.
        controller.recreate()
        idle()
        val image = controller.get().current() as ImageFragment
        // The restored drawable's width equals the JPEG's 320, so the same photo came back.
        assertEquals(320, image.requireView().findViewById<ImageView>(R.id.image).drawable.intrinsicWidth)
    }

    @Test
    fun deniedCameraPermissionShowsTheSettingsDialog() {
        // No camera permission is granted here, so the activity asks for it.
        val activity = Robolectric.buildActivity(NewImageActivity::class.java).setup().get()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Delivers a denial directly to the activity's result handler.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        idle()
        val dialog = dialogShowing(app.getString(R.string.camera_permission_dialog_title)) as AlertDialog
        // With permission denied, no fragment is added.
        assertEquals(null, activity.current())

        // The negative button closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noFaceAnswerShowsTheNoFaceDialogAndOkRetakes() {
        startBackendFindingNoFace()
        val activity = openCamera()
        capture(activity)
        val title = app.getString(R.string.camera_no_face_dialog_title)
        // The server's 412 arrives asynchronously, so the dialog is polled for.
        waitFor("the no-face dialog") { dialogShowing(title) != null }

        (dialogShowing(title) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // OK returns to the camera for another shot.
        assertTrue(activity.current() is CameraFragment)
    }

    /** The device's photo library, holding one photo; its bytes are served by the host's resolver. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores every argument and returns one row with _ID 7, which matches the URI whose
         * stream is registered below.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN))
                .apply { addRow(arrayOf(7L, 0L)) }

        override fun getType(uri: Uri): String = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun galleryIsOfferedForSaleUntilPaidThenItsPhotoBecomesTheSelectedFace() {
        startBackend()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registers Photos under the MediaStore authority, so media queries reach it.
        Robolectric.setupContentProvider(Photos::class.java, MediaStore.AUTHORITY)
        val photo = jpeg()
        // Opening the content URI for id 7 returns the JPEG bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)
        ) { ByteArrayInputStream(photo) }
        val activity = openCamera()
        activity.findViewById<View>(R.id.buttonGallery).performClick()
        // Without a purchase, the gallery button opens BuyActivity for a result instead of the
        // gallery.
        val buy = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BuyActivity::class.java.name, buy.intent.component!!.className)
        assertEquals(42, buy.requestCode)
        assertEquals("gallery", buy.intent.getStringExtra("previous_screen"))
        // Clears the queued buy screen, so the later home check reads HomeActivity rather than
        // BuyActivity.
        shadowOf(activity).clearNextStartedActivities()
        idle()
        // Having declined the gallery, the screen stays on the camera.
        assertTrue(activity.current() is CameraFragment)

        // The purchase is the test's own call.
        app.billing.onPurchasesUpdated(listOf(Purchase("""{"productId":"bro","purchaseToken":"t","purchaseState":0}""", "")))
        // With the purchase recorded, the same button now opens ImageGalleryFragment.
        activity.findViewById<View>(R.id.buttonGallery).performClick()
        idle()
        val recycler = (activity.current() as ImageGalleryFragment).requireView()
            .findViewById<RecyclerView>(R.id.recycler)
        waitFor("the photo") { recycler.findViewHolderForAdapterPosition(0) != null }

        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The gallery photo is the same 320x240 JPEG, so the crop is again 120 on each side.
        assertHomeOpensWithSavedFace(activity, 120)
    }
}
