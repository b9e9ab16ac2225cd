/*
 * Decodes an animated image frame by frame through the Fresco image pipeline, returning each
 * frame's bitmap with its presentation time in milliseconds. load() must run first: it blocks
 * until the image is decoded and then builds the frame renderer, its cache and two bitmaps of the
 * image's size. info() and hasNextFrame() read the held image, and renderNextFrame() renders
 * frames in order while advancing the frame counter and the running time. release() closes the
 * image reference and recycles the bitmaps, so returned bitmaps are unusable afterwards.
 */
package video.reface.apr.gif2mp4

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import com.facebook.common.references.CloseableReference
import com.facebook.common.references.ResourceReleaser
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.fresco.animation.bitmap.BitmapFrameCache
import com.facebook.fresco.animation.bitmap.cache.KeepLastFrameCache
import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendFrameRenderer
import com.facebook.imagepipeline.animated.base.AnimatedImage
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifDecoder {

    data class GifInfo(
        val width: Int,
        val height: Int,
        val fps: Float
    )

    data class FrameInfo(
        val bitmap: Bitmap,
        val pts: Long,
        val frameNumber: Int,
    )

    /**
     * Set by load() and cleared by release(); the image getter dereferences it with !!, so
     * hasNextFrame(), info() and renderNextFrame() throw unless load() has succeeded.
     */
    private var ref: CloseableReference<CloseableImage>? = null
    private val image: AnimatedImage
        get() = (ref!!.get() as CloseableAnimatedImage).image!!

    private lateinit var renderer: AnimatedDrawableBackendFrameRenderer
    private lateinit var cache: BitmapFrameCache
    private lateinit var bitmapPrev: Bitmap
    private lateinit var bitmapNext: Bitmap
    private var frameNumber = 0
    private var pts = 0L

    fun hasNextFrame(): Boolean {
        return frameNumber < image.frameCount
    }

    /**
     * fps is 1000 over the mean frame duration in ms, e.g. durations 100, 100 and 50 give a mean
     * of 83.33 and fps 12.0; an empty durations array gives NaN.
     */
    fun info(): GifInfo {
        return GifInfo(
            width = image.width,
            height = image.height,
            fps = 1000f / image.frameDurations.average().toFloat()
        )
    }

    /**
     * Blocks the calling thread until the pipeline delivers a final result, with both memory and
     * disk caching turned off for this request.
     */
    fun load(uri: Uri) {
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
            .disableDiskCache()
            .disableMemoryCache()
            .build()
        val dataSource = Fresco.getImagePipeline()
            .fetchDecodedImage(request, "animatedImage")
        try {
            ref = DataSources.waitForFinalResult(dataSource)
            // The data source is closed by the finally block whether this throws or not.
            if (ref == null) {
                throw Exception("cannot load gif. ref=null")
            }
        } finally {
            dataSource.close()
        }

        val image = ref!!.get() as CloseableAnimatedImage
        val backend = AnimatedDrawableBackendImpl(
            AnimatedDrawableUtil(),
            image.imageResult,
            Rect(0, 0, image.width, image.height),
            false
        )
        bitmapNext = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        bitmapPrev = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        cache = KeepLastFrameCache()
        renderer = AnimatedDrawableBackendFrameRenderer(cache, backend)
    }

    fun release() {
        CloseableReference.closeSafely(ref)
        ref = null

        // After a failed load() the bitmaps and the cache may never have been made.
        if (::bitmapNext.isInitialized) bitmapNext.recycle()
        if (::bitmapPrev.isInitialized) bitmapPrev.recycle()

        if (::cache.isInitialized) cache.clear()
    }

    fun renderNextFrame(): FrameInfo {

        // Draws the current frame into bitmapNext; the renderer was built around the same cache
        // that is updated below.
        renderer.renderFrame(frameNumber, bitmapNext)

        // The no-op releaser means closing this wrapper at the end of use does not recycle
        // bitmapNext, which the decoder still owns.
        CloseableReference.of(bitmapNext, object : ResourceReleaser<Bitmap?> {
            override fun release(value: Bitmap?) {
                // do nothing
            }
        }).use {
            cache.onFrameRendered(
                frameNumber,
                it,
                -1
            )
        }

        val frame = FrameInfo(
            bitmapNext,
            pts,
            frameNumber
        )

        // Swapping means the next call draws into the other bitmap, so a returned frame's bitmap
        // stays intact until the second following call overwrites it.
        val tmp = bitmapNext
        bitmapNext = bitmapPrev
        bitmapPrev = tmp

        // pts is the sum of the durations of all earlier frames, e.g. durations 100, 100 and 50
        // give pts 0, 100 and 200.
        pts += image.frameDurations[frameNumber]
        frameNumber++

        return frame
    }
}
