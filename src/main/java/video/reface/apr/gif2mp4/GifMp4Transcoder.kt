/*
 * Converts an animated image into an MP4 file by pairing GifDecoder with a FrameEncoder that
 * writes through Mp4FrameMuxer. transcode() blocks while it renders every frame and passes it on
 * with its timestamp. terminate() can end the loop from another thread, and in that case the
 * partial output file is deleted.
 */
package video.reface.apr.gif2mp4

import android.net.Uri
import android.util.Log
import java.io.File

class GifMp4Transcoder {

    // Set by terminate() from another thread while transcode() loops.
    @Volatile
    private var stop = false

    /**
     * Rounds odd values up, e.g. 301 becomes 302.
     */
    private fun toEven(v: Int): Int {
        return if (v and 1 == 1) v + 1 else v
    }

    fun terminate() {
        stop = true
    }

    val isTerminated: Boolean
        get() {
            return stop
        }

    fun transcode(gifUri: Uri, mp4File: File) {

        var t = System.currentTimeMillis()

        val decoder = GifDecoder()
        var encoder: FrameEncoder? = null

        try {
            decoder.load(gifUri)

            val info = decoder.info()
            val width = toEven(info.width)
            val height = toEven(info.height)
            val fps = info.fps
            Log.d(TAG, "loaded gif $info")

            // The fourth value is fps × width × height, e.g. 10 fps at 320×240 gives 768000.
            val config = EncoderConfig(
                width,
                height,
                fps,
                (1 * fps * width * height).toInt(),
                1
            )
            encoder = FrameEncoder(Mp4FrameMuxer(mp4File.path), config)

            encoder.start()

            while (decoder.hasNextFrame() && !stop) {
                val frame = decoder.renderNextFrame()
                Log.d(TAG, "$frame")
                // The decoder reports ms, e.g. 100 ms becomes 100000 µs.
                val ptsUs = frame.pts * 1000 // microseconds
                encoder.createFrame(frame.bitmap, ptsUs)
            }

        } finally {
            decoder.release()
            encoder?.release()

            // A terminated run leaves an incomplete file, so it is removed.
            if (stop) {
                mp4File.delete()
            }
        }

        if (!stop) {
            t = System.currentTimeMillis() - t
            Log.d(TAG, "transcoding took $t ms")
        }
    }

    companion object {
        private val TAG = GifMp4Transcoder::class.java.simpleName
    }
}
