/*
 * Builds a promo video by writing the mp4 bytes to a temporary input file and re-encoding it with
 * GPUMp4Composer at the frame bitmap's size. During that pass the video is placed through a custom
 * fill mode derived from video_params, with the frame and an optional circular face crop drawn on
 * top. render wraps the asynchronous composer in a Single that succeeds with the output file.
 * compose then feeds that file to repeat, which passes it to repeatIfShort with
 * PROMO_STORY_DURATION and deletes the intermediate afterwards.
 */
package video.reface.apr.promo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log

import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.FillModeCustomItem
import com.daasuu.gpuv.composer.GPUMp4Composer
import com.daasuu.gpuv.egl.filter.GlFilter
import com.daasuu.gpuv.egl.filter.GlFilterGroup

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.math.min

import video.reface.apr.reface.PromoResult
import video.reface.apr.util.getVideoResolution
import video.reface.apr.util.repeatIfShort
import video.reface.apr.util.videoDir

class PromoRenderer(
    private val context: Context,
    private val promoResult: PromoResult,
    private val mp4: ByteArray,
    private val frame: Bitmap,
    private val face: Bitmap
) {

    /**
     * Scales the source so its shorter side equals diameter, anchored at the top-left, then masks
     * it to a circle; e.g. 200x300 with diameter 100 scales by 0.5 to 100x150, keeping the top 100
     * rows inside the circle.
     */
    private fun circularCrop(bitmap: Bitmap, diameter: Int): Bitmap {
        val circleBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(circleBitmap)
        val paint = Paint()

        paint.isAntiAlias = true
        // Starts fully transparent so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint)

        val scale: Float = diameter.toFloat() / min(bitmap.width, bitmap.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // SRC_IN keeps bitmap pixels only where the circle was painted.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        paint.isFilterBitmap = true

        canvas.drawBitmap(bitmap, matrix, paint)
        return circleBitmap
    }

    /**
     * Succeeds only from the composer listener, and doFinally deletes input.mp4 on success, error
     * or disposal.
     */
    private fun render() = Single.create { emitter: SingleEmitter<File> ->
        val input = File(videoDir(context), "input.mp4")
        input.outputStream().use { it.write(mp4) }

        val output = File(videoDir(context), "doublicat.mp4")

        val inputResolution = getVideoResolution(input.path)

        // E.g. input 720 high on a 1440-high frame gives scale 2; video_params width 540 over
        // input width 720 gives scale2 0.75, so the fill scale is 1.5.
        val scale = inputResolution.height.toFloat() / frame.height.toFloat()
        val scale2 = promoResult.video_params.width.toFloat() / inputResolution.width.toFloat()
        // Pixel offset of video_params from the frame center; e.g. x 540 on a 1080-wide frame
        // gives dx 0.
        val dx = promoResult.video_params.x - frame.width.toFloat() / 2f
        val dy = promoResult.video_params.y - frame.height.toFloat() / 2f

        // Offset of the video center relative to the frame center, in units of half the frame size
        val normalizeX = dx / (frame.width.toFloat() / 2f)
        val normalizeY = dy / (frame.height.toFloat() / 2f)

        val fillModeCustomItem = FillModeCustomItem(
            scale * scale2,
            0f,
            normalizeX,
            normalizeY,
            inputResolution.width,
            inputResolution.height
        )

        val frameFilter = OverlayFilter(frame, 0f, 0f)
        var faceFilter: GlFilter = frameFilter

        // With zero or negative face width only the frame overlay is applied.
        if (promoResult.face_params.width > 0) {
            val cx = promoResult.face_params.x
            val cy = promoResult.face_params.y
            val r = promoResult.face_params.width / 2f

            val cFace = circularCrop(face, promoResult.face_params.width)

            // face_params x,y is the circle center, so subtracting r gives the top-left; e.g. x
            // 300, width 200 gives 200.
            val overlayFilter = OverlayFilter(cFace, cx - r, cy - r)

            // The group runs the frame filter first, so the face is drawn over the frame.
            faceFilter = GlFilterGroup(frameFilter, overlayFilter)
        }

        val listener = object : GPUMp4Composer.Listener {
            override fun onProgress(progress: Double) {
                Log.d(TAG, "onProgress = $progress")
            }

            override fun onCompleted() {
                Log.d(TAG, "onCompleted()")
                emitter.onSuccess(output)
            }

            // Emits nothing; in this code cancellation only comes from disposal through
            // setCancellable.
            override fun onCanceled() {
                Log.d(TAG, "onCanceled()")
            }

            override fun onFailed(exception: Exception) {
                Log.e(TAG, "onFailed()", exception)
                // tryOnError does not route the error to the global handler when the subscriber
                // has already disposed.
                emitter.tryOnError(exception)
            }
        }

        val composer = GPUMp4Composer(input.path, output.path)
            .size(frame.width, frame.height)
            .fillMode(FillMode.CUSTOM)
            .customFillMode(fillModeCustomItem)
            .filter(faceFilter)
            .listener(listener)

        composer.start()
        // Disposing the Single stops a running composition.
        emitter.setCancellable { composer.cancel() }
    }.doFinally { File(videoDir(context), "input.mp4").delete() }

    private fun repeat(input: File) = Single.defer<File> {
        val output = File(videoDir(context), "doublicat-story.mp4")
        repeatIfShort(input, output, PROMO_STORY_DURATION).toSingleDefault(output)
    }.doFinally {
        // Runs whether repeating succeeds or fails.
        input.delete()
    }.subscribeOn(Schedulers.io())

    /**
     * render has no subscribeOn, so the file write and composer start run on the subscribing
     * thread; only repeat moves to io.
     */
    fun compose(): Single<File> = render().flatMap { repeat(it) }

    companion object {
        private val TAG = PromoRenderer::class.java.simpleName
        private const val PROMO_STORY_DURATION = 10f
    }
}
