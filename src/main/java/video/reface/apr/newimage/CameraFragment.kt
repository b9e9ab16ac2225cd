/*
 * Shows a live camera preview inside a fragment and hands the captured photo, as a Bitmap, to a
 * host that implements Listener. Each onResume opens the selected camera off the main thread and
 * installs a fresh CameraPreview. It then waits for that view's preview size and sets a matching
 * picture size, after which cameraReady lets the switch and capture buttons act. onPause disposes
 * pending work and releases the camera, so opening and releasing follow the resume/pause pair.
 */
package video.reface.apr.newimage

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import video.reface.apr.R
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.decodeJpeg
import video.reface.apr.util.dialogCancelRetry
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

private val TAG = CameraFragment::class.java.simpleName

class CameraFragment : Fragment() {

    interface Listener {
        fun cameraClose()
        fun cameraResult(bmp: Bitmap)
    }

    internal var camera: Camera? = null
    internal var preview: CameraPreview? = null
    internal var listener: Listener? = null
    /**
     * Index into cameraIds, not a hardware id, and kept across pause and resume so the same camera
     * reopens.
     */
    internal var currentCameraIndex = 0
    internal lateinit var cameraIds: Array<Int>
    /**
     * False while a camera is being opened or a picture taken, and true once picture size setup
     * ends (even after an error) or a capture fails; the switch and capture buttons do nothing
     * while it is false.
     */
    internal var cameraReady = false
    private val subs = CompositeDisposable()

    // Hardware id of the currently selected camera
    internal val cameraId: Int
        get() = cameraIds[currentCameraIndex]

    /**
     * Cancel tells the host to close the camera; Retry reruns the whole open-and-preview sequence.
     */
    internal fun cameraErrorDialog() {
        dialogCancelRetry(
            title = R.string.camera_cant_open_dialog_title,
            message = R.string.camera_cant_open_dialog_message,
            onCancel = {
                listener?.cameraClose()
            },
            onRetry = {
                createCameraAndPreview()
            }
        )
    }

    /**
     * Rotation set on captured JPEGs. For a back camera with sensor orientation 90 on a display
     * rotated 90: (90 - 90 + 360) % 360 = 0. For a front camera at 270 on the same display: (270 +
     * 90) % 360 = 0.
     */
    private fun cameraOrientation(activity: Activity, cameraId: Int): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val degrees = when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + degrees) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    /**
     * Opens the camera on a computation thread, then on the main thread swaps the new preview into
     * the cameraPreview frame and chains picture size setup onto its preview size. A null camera,
     * or an exception anywhere in the chain (an empty cameraIds included), ends in the retry
     * dialog.
     */
    internal fun createCameraAndPreview() {
        cameraReady = false
        Single.fromCallable {
            camera = getCameraInstance(cameraId)
            camera != null
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapMaybe { isCameraAvailable ->
                if (isCameraAvailable) {
                    preview = camera?.let { cam ->
                        CameraPreview(
                            activity = requireActivity(),
                            cameraId = cameraId,
                            camera = cam
                        )
                    }
                    preview?.let { preview ->
                        requireView().findViewById<FrameLayout>(R.id.cameraPreview).removeAllViews()
                        requireView().findViewById<FrameLayout>(R.id.cameraPreview).addView(preview)
                        // doOnEvent runs before errors are swallowed, so a failed picture size
                        // setup still sets cameraReady and the camera keeps its previous picture
                        // size.
                        observePreviewSize(preview.previewSize)
                            .doOnEvent { _, _ ->
                                cameraReady = true
                            }
                            .onErrorResumeNext(Maybe.empty())
                    } ?: Maybe.empty()
                } else {
                    sentryError(TAG, "camera is not available")
                    cameraErrorDialog()
                    Maybe.empty<Size>()
                }
            }
            .subscribe({
                // camera preview is ready
            }, {
                sentryError("cannot create camera", it)
                cameraErrorDialog()
            }).disposedBy(subs)
    }

    internal fun getCameraInstance(cameraId: Int): Camera? {
        return try {
            Camera.open(cameraId)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A preview that completes without a size falls back to a 1280x720 target; the picture size is
     * then applied on a computation thread.
     */
    internal fun observePreviewSize(previewSizeRx: Maybe<Size>) =
        previewSizeRx.defaultIfEmpty(Size(1280, 720))
            .observeOn(Schedulers.computation())
            .doOnSuccess(this::setCameraPictureSize)
            .doOnError { sentryError("cannot set camera picture size", it) }

    /**
     * Also clears the preview's camera reference so its later measure and surface callbacks skip
     * the released camera.
     */
    internal fun releaseCamera() {
        camera?.release()
        camera = null
        preview?.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * Requires an open camera. Picks the supported picture size nearest the target and sets JPEG
     * rotation for the current display orientation.
     */
    internal fun setCameraPictureSize(targetPicSize: Size) {
        val params = camera!!.parameters
        val sizes = params.supportedPictureSizes.map {
            Size(it.width, it.height)
        }
        val selectedSize = getNearestPictureSize(sizes, targetPicSize.width, targetPicSize.height)
        breadcrumb("setting camera picture size $selectedSize")
        params.setRotation(cameraOrientation(activity!!, cameraId))
        params.setPictureSize(selectedSize.width, selectedSize.height)
        camera!!.parameters = params
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Listener) {
            listener = context
        } else {
            throw ClassCastException(
                context.toString() + " should implement " + Listener::class.java.name
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Pending chain work is disposed before the camera is released; onResume reopens it.
     */
    override fun onPause() {
        super.onPause()
        subs.clear()
        releaseCamera()
    }

    override fun onResume() {
        super.onResume()
        createCameraAndPreview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cameraIds = enumerateCameras()
        if (cameraIds.size < 2) {
            requireView().findViewById<FloatingActionButton>(R.id.buttonCamera).visibility =
                View.GONE
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonCamera).setOnClickListener {
            breadcrumb(TAG, "change cam clicked")
            if (cameraReady) {
                releaseCamera()

                // Advances and wraps: with two cameras, index 1 moves to 2 and resets to 0.
                currentCameraIndex++
                if (currentCameraIndex >= cameraIds.size) {
                    currentCameraIndex = 0
                }

                createCameraAndPreview()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonCapture).setOnClickListener {
            breadcrumb(TAG, "capture clicked")
            if (cameraReady) {
                // Cleared before takePicture so a second tap cannot start another capture; it
                // stays false after a successful result.
                cameraReady = false
                camera?.takePicture(null, null, pictureCallback)
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            listener?.cameraClose()
        }
    }

    /**
     * sortedBy is stable, so front-facing ids come first and each group keeps hardware order,
     * making index 0 a front camera whenever one exists.
     */
    private fun enumerateCameras(): Array<Int> {
        return (0 until Camera.getNumberOfCameras())
            .sortedBy { index ->
                val cameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(index, cameraInfo)
                when (cameraInfo.facing) {
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> 0
                    else -> 1
                }
            }.toTypedArray()
    }

    /**
     * Decodes the JPEG, mirrored for a front camera, and passes the bitmap to the host. On null
     * data or a decode failure it restarts the preview and sets cameraReady again so the user can
     * retry.
     */
    val pictureCallback = Camera.PictureCallback { bytes, _ ->
        try {
            if (bytes == null) throw RuntimeException("image data is null")
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, cameraInfo)
            val isCameraFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT

            listener?.cameraResult(
                bmp = bytes.decodeJpeg(flipHorizontally = isCameraFront)
            )
        } catch (e: Exception) {
            sentryError("cannot save camera image", e)
            camera?.startPreview()
            cameraReady = true
        }
    }
}
