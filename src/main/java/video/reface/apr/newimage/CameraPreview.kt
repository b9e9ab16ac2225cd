/*
 * A TextureView that shows a camera's live preview and reports the preview size it chose. On
 * measure it picks the supported preview size nearest the view's dimensions, applies it to the
 * camera and emits it through previewSize. It then scales the texture to center-crop; if no sizes
 * are known it completes previewSize empty. When the surface appears or changes size it sets
 * orientation and texture and starts the preview, and stop drops the camera so later callbacks do
 * nothing.
 */
package video.reface.apr.newimage

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import io.reactivex.Maybe
import io.reactivex.subjects.MaybeSubject
import java.io.IOException
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.sentryError

private val TAG = CameraPreview::class.java.simpleName

class CameraPreview(
    private val activity: Activity,
    private val cameraId: Int,
    private var camera: Camera?
) : TextureView(activity), TextureView.SurfaceTextureListener {

    /**
     * A MaybeSubject delivers only its first success or completion, so later measures still update
     * camera parameters but emit nothing new.
     */
    private val previewSizeSubject = MaybeSubject.create<Size>()
    val previewSize: Maybe<Size> = previewSizeSubject
    private var supportedPreviewSizes: List<Size>? =
        camera?.parameters?.supportedPreviewSizes?.map { Size(it.width, it.height) }

    init {
        surfaceTextureListener = this
    }

    /**
     * Unlike the JPEG rotation, a front camera's result is mirrored: sensor orientation 270 on an
     * unrotated display gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
     */
    private fun cameraPreviewOrientation(activity: Activity, cameraId: Int): Int {
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    /**
     * The texture is drawn stretched to the view, so each axis is rescaled back to the preview's
     * aspect, filling the view and cropping evenly about its center. Example: a 720x1280 preview
     * in a 1080x2160 view gives scaleX 1.5, scaleY 1.6875 and scale 1.6875, so the x factor is
     * 1.125 and the y factor is 1.
     */
    private fun centerCropTransform(
        previewWidth: Int, previewHeight: Int, viewWidth: Int, viewHeight: Int
    ): Matrix {
        val scaleX = viewWidth / previewWidth.toFloat()
        val scaleY = viewHeight / previewHeight.toFloat()
        val scale = Math.max(scaleX, scaleY)
        return Matrix().apply {
            setScale(scale / scaleX, scale / scaleY, viewWidth / 2f, viewHeight / 2f)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = View.resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        breadcrumb(
            javaClass.simpleName, "view measured ${width}x$height"
        )
        val supportedPreviewSizes = this@CameraPreview.supportedPreviewSizes
        if (supportedPreviewSizes != null && supportedPreviewSizes.isNotEmpty()) {
            // Camera sizes are landscape, so the longer view side is always passed as the width.
            val previewSize =
                if (width > height) getNearestPictureSize(supportedPreviewSizes, width, height)
                else getNearestPictureSize(supportedPreviewSizes, height, width)

            camera?.apply {
                breadcrumb(javaClass.simpleName, "setting camera preview size $previewSize")
                parameters = parameters.apply {
                    setPreviewSize(previewSize.width, previewSize.height)
                }
            }
            previewSizeSubject.onSuccess(previewSize)
        } else {
            this.previewSizeSubject.onComplete()
        }
        // Portrait views swap the preview's width and height before computing the crop.
        camera?.parameters?.previewSize?.let {
            if (width > height) {
                setTransform(centerCropTransform(it.width, it.height, width, height))
            } else {
                setTransform(centerCropTransform(it.height, it.width, width, height))
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        try {
            camera?.setDisplayOrientation(cameraPreviewOrientation(activity, cameraId))
            camera?.setPreviewTexture(surface)
            camera?.startPreview()
        } catch (e: IOException) {
            sentryError(javaClass.simpleName, "Error setting camera preview", e)
        }
    }

    /**
     * Completing here releases subscribers still waiting if no measure emitted; returning true
     * lets the framework release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        previewSizeSubject.onComplete()
        return true
    }

    /**
     * The preview is stopped, with failures ignored, before the texture is reattached and the
     * preview restarted.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        surface ?: return
        try {
            camera?.stopPreview()
        } catch (ignored: Exception) {
        }

        try {
            camera?.setDisplayOrientation(cameraPreviewOrientation(activity, cameraId))
            camera?.setPreviewTexture(surface)
            camera?.startPreview()
        } catch (e: Exception) {
            sentryError(javaClass.simpleName, "Error starting camera preview", e)
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

    }

    fun stop() {
        camera = null
    }

}
