/*
 * Tests uploading a GIF from the device, and the GIF to MP4 transcoder, under Robolectric.
 * Fresco's own GIF decoding needs a device, so HostGif decodes GIFs with ImageIO instead. Before
 * each test, hostCodecs initialises the app UI, sets up Fresco with HostGif as its GIF decoder,
 * and registers a shadow AVC encoder. For each frame, that encoder writes the byte count of the
 * frame it received, so a test can see what the transcoder fed it. The upload test grants storage
 * access, puts clip.gif into MediaStore, then follows UploadGifActivity from the buy offer,
 * through a simulated purchase and the gallery, to UserGifPrepareActivity.
 */
package video.reface.apr.search

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.android.billingclient.api.Purchase
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imageformat.DefaultImageFormats
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo
import com.facebook.imagepipeline.animated.base.AnimatedImage
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame
import com.facebook.imagepipeline.animated.base.AnimatedImageResult
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.addgif.BuyToUploadGifFragment
import video.reface.apr.addgif.GifGalleryFragment
import video.reface.apr.addgif.UploadGifActivity
import video.reface.apr.addgif.UserGif
import video.reface.apr.addgif.UserGifPrepareActivity
import video.reface.apr.billing.BuyActivity
import video.reface.apr.gif2mp4.GifMp4Transcoder
import video.reface.apr.waitFor

/**
 * The host's GIF codec: Fresco decodes animated GIFs with a native library that only runs on a
 * device, so under Robolectric the JDK's GIF reader decodes them for the pipeline.
 */
private class HostGif(bytes: ByteArray) : AnimatedImage {
    /**
     * ImageIO's GIF reader reads from the bytes kept in memory. getNumImages(true) scans the whole
     * stream to count frames, and every frame is then read at construction.
     */
    private val reader = ImageIO.getImageReadersByFormatName("gif").next()
        .apply { input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes)) }
    private val frames = List(reader.getNumImages(true)) { reader.read(it) }
    /**
     * GIF delays are in hundredths of a second, so delayTime times 10 gives milliseconds; a delay
     * of 5 becomes 50 ms. The value comes from the first GraphicControlExtension in each frame's
     * metadata.
     */
    private val durations = IntArray(frames.size) {
        val tree = reader.getImageMetadata(it).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
        (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode)
            .getAttribute("delayTime").toInt() * 10
    }

    override fun dispose() {}
    /**
     * Width and height come from the first frame.
     */
    override fun getWidth() = frames[0].width
    override fun getHeight() = frames[0].height
    override fun getFrameCount() = frames.size
    override fun getDuration() = durations.sum()
    override fun getFrameDurations() = durations
    override fun getLoopCount() = AnimatedImage.LOOP_COUNT_INFINITE
    override fun doesRenderSupportScaling() = false
    /**
     * Four bytes for each ARGB pixel, for every frame; a 16x16 clip with two frames reports 2048.
     */
    override fun getSizeInBytes() = width * height * 4 * frames.size
    /**
     * Every frame sits at the origin, is drawn without blending and is left in place, so Fresco
     * treats each frame as a whole picture.
     */
    override fun getFrameInfo(i: Int) = AnimatedDrawableFrameInfo(
        i, 0, 0, frames[i].width, frames[i].height,
        AnimatedDrawableFrameInfo.BlendOperation.NO_BLEND, AnimatedDrawableFrameInfo.DisposalMethod.DISPOSE_DO_NOT
    )

    override fun getFrame(i: Int) = object : AnimatedImageFrame {
        override fun dispose() {}
        override fun renderFrame(w: Int, h: Int, bitmap: Bitmap) {
            // getRGB returns ARGB ints, the layout that Bitmap.setPixels takes. It copies a w by h
            // region from the origin with row stride w, using the size the caller passes.
            val pixels = frames[i].getRGB(0, 0, w, h, null, 0, w)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        }
        override fun getDurationMs() = durations[i]
        override fun getWidth() = frames[i].width
        override fun getHeight() = frames[i].height
        override fun getXOffset() = 0
        override fun getYOffset() = 0
    }
}

/** Uploading a GIF from UploadGifActivity, and the GIF to MP4 transcoder, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class UploadGifTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    private val gif = File("stubs/backend/data/media/clip.gif")

    /** What the host's encoder writes for each frame: the size of the frame it got, as one int. */
    private val frameSizes = ShadowMediaCodec.CodecConfig.Codec { input, output ->
        if (input.hasRemaining()) output.order(ByteOrder.LITTLE_ENDIAN).putInt(input.remaining())
        // The input is marked fully consumed whether or not anything was written.
        input.position(input.limit())
    }

    @Before
    fun hostCodecs() {
        // Fresco is initialised after app.initUI. Its pipeline uses ByteBuffer memory chunks and
        // sends GIF images to HostGif.
        app.initUI()
        val gifDecoder = ImageDecoder { image, _, _, _ ->
            CloseableAnimatedImage(AnimatedImageResult.forAnimatedImage(HostGif(image.inputStream!!.readBytes())))
        }
        Fresco.initialize(
            app, ImagePipelineConfig.newBuilder(app)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageDecoderConfig(ImageDecoderConfig.newBuilder().overrideDecoder(DefaultImageFormats.GIF, gifDecoder).build())
                .build()
        )
        // Registered for video/avc so that the transcoder's encoder gets frameSizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 64, frameSizes))
    }

    @Test
    fun transcoderWritesOneSamplePerFrame() {
        // The assertion below expects this file to hold only the encoder's ints, one per frame.
        val mp4 = File(app.cacheDir, "clip.mp4")
        GifMp4Transcoder().transcode(Uri.fromFile(gif.absoluteFile), mp4)
        // clip.gif has two 16x16 frames; each becomes one YUV 4:2:0 frame of 16 * 16 * 3 / 2 bytes.
        val samples = ByteBuffer.wrap(mp4.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        assertEquals(listOf(384, 384), List(samples.remaining()) { samples[it] })
    }

    @Test
    fun unpaidUserSeesTheOfferToBuy() {
        val activity = Robolectric.buildActivity(UploadGifActivity::class.java).setup().get()
        // Without a purchase, the container shows BuyToUploadGifFragment. The looper is drained so
        // its views are ready before Buy is tapped.
        waitFor("the offer") { activity.supportFragmentManager.findFragmentById(R.id.uploadGifContainer) is BuyToUploadGifFragment }
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.buttonBuy).performClick()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(BuyActivity::class.java.name, buy.component!!.className)
        // BuyActivity receives add_gif as previous_screen, naming where the user came from.
        assertEquals("add_gif", buy.getStringExtra("previous_screen"))
    }

    @Test
    fun paidUserUploadsADeviceGifAndPreparesIt() {
        // The server is stopped in finally, so port 8787 is freed even when an assertion fails.
        val server = BackendServer().apply { start(8787) }
        try {
            // Read access lets the gallery query MediaStore.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            // A GIF in the device's media store (the host's MediaStore).
            val item = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.MIME_TYPE, "image/gif")
                put(MediaStore.Images.Media.DISPLAY_NAME, "clip.gif")
            })!!
            // The item gets clip.gif's bytes, so the gallery finds exactly one image/gif.
            app.contentResolver.openOutputStream(item)!!.use { it.write(gif.readBytes()) }

            val activity = Robolectric.buildActivity(UploadGifActivity::class.java).setup().get()
            fun screen() = activity.supportFragmentManager.findFragmentById(R.id.uploadGifContainer)
            waitFor("the offer") { screen() is BuyToUploadGifFragment }
            val json = """{"productId":"bro","purchaseToken":"t","purchaseState":0}"""
            // A bro purchase arriving while the offer shows switches the container to
            // GifGalleryFragment.
            app.billing.onPurchasesUpdated(listOf(Purchase(json, "")))
            waitFor("the device's GIFs") {
                screen() is GifGalleryFragment && activity.findViewById<RecyclerView>(R.id.recycler)?.childCount == 1
            }
            // Tapping the only GIF uploads it and starts the prepare screen. The wait uses peek,
            // so the intent is still there to read.
            activity.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
            waitFor("the upload") { shadowOf(activity).peekNextStartedActivity() != null }

            val started = shadowOf(activity).nextStartedActivity
            assertEquals(UserGifPrepareActivity::class.java.name, started.component!!.className)
            // The intent carries doublicat as its source. The uploaded gif has an MP4 path under
            // /uploads/ on the local server and one detected person.
            assertEquals("doublicat", started.getStringExtra("source"))
            val uploaded = started.getParcelableExtra<UserGif>("USER_GIF")!!
            assertTrue(uploaded.video_path.startsWith("http://localhost:8787/uploads/"))
            assertTrue(uploaded.isMp4)
            assertEquals(1, uploaded.persons.size)
            // Back from the prepare screen, the grid is no longer covered.
            assertFalse(activity.findViewById<View>(R.id.vail).isVisible)
            assertFalse(activity.findViewById<View>(R.id.progressSpinner).isVisible)
        } finally {
            server.stop()
        }
    }
}
