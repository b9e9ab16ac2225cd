/*
 * Turns a sequence of bitmaps into an H.264 stream written through Mp4FrameMuxer. Calls must run
 * start, then createFrame once per frame, then release; createFrame fails on a null codec before
 * start. Each frame is converted to NV12 in buffers reused across calls and queued into
 * MediaCodec, and whatever output is ready is drained to the muxer. The muxer is started from
 * inside drain when the encoder first reports its output format.
 */
package video.reface.apr.gif2mp4

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * Encodes bitmaps to H.264 with MediaCodec and hands the encoded frames to the muxer. The muxer
 * starts once the encoder reports its output format, and release() ends the stream and closes
 * both.
 */
class FrameEncoder(private val muxer: Mp4FrameMuxer, private val config: EncoderConfig) {

    private var codec: MediaCodec? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Reused for every frame: pixels holds one ARGB int per pixel, and yuv holds NV12, a full Y
     * plane plus a half-size plane of interleaved U,V. For example, 320×240 gives 76,800 Y bytes
     * and 38,400 UV bytes, 115,200 in all.
     */
    private val pixels = IntArray(config.width * config.height)
    private val yuv = ByteArray(config.width * config.height * 3 / 2)
    /**
     * Kept for the end-of-stream buffer queued in release, which reuses the last frame's
     * timestamp.
     */
    private var lastPtsUs = 0L

    fun start() {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height).apply {
            // YUV420SemiPlanar matches the NV12 layout that toNv12 writes.
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            )
            setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate)
            setFloat(MediaFormat.KEY_FRAME_RATE, config.fps)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameIntervalSec)
        }
        codec = MediaCodec.createEncoderByType(MIME_TYPE).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    /**
     * Queues one frame shown from ptsUs (microseconds). A bitmap smaller than the configured size,
     * such as an odd-sized GIF rounded up to even, repeats its last row and column.
     */
    fun createFrame(bitmap: Bitmap, ptsUs: Long) {
        val codec = codec!!
        toNv12(bitmap)
        // When no input buffer is free within the timeout, draining output lets the encoder free
        // one; this loop keeps trying without limit.
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        while (index < 0) {
            drain(false)
            index = codec.dequeueInputBuffer(TIMEOUT_US)
        }
        codec.getInputBuffer(index)!!.apply {
            clear()
            put(yuv)
        }
        // The whole yuv array, width×height×3/2 bytes, is queued for every frame.
        codec.queueInputBuffer(index, 0, yuv.size, ptsUs, 0)
        lastPtsUs = ptsUs
        drain(false)
    }

    fun release() {
        codec?.let { codec ->
            try {
                // End of stream needs an input buffer too, found the same way as for a frame; the
                // empty buffer carries only the flag.
                var index = codec.dequeueInputBuffer(TIMEOUT_US)
                while (index < 0) {
                    drain(false)
                    index = codec.dequeueInputBuffer(TIMEOUT_US)
                }
                codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                // Waits for the end-of-stream buffer, so every queued frame reaches the muxer
                // before stop.
                drain(true)
                codec.stop()
            } finally {
                // Runs even if draining or stop throws, so the codec is always released and any
                // later drain sees a null codec.
                codec.release()
                this.codec = null
                // The muxer can only be stopped after it started, that is after one output format.
                if (muxer.isStarted) {
                    muxer.release()
                }
            }
        }
    }

    /**
     * Moves the encoded output to the muxer. Without endOfStream it returns as soon as the encoder
     * has nothing ready; with it, it waits for the end-of-stream buffer.
     */
    private fun drain(endOfStream: Boolean) {
        val codec = codec!!
        while (true) {
            // With endOfStream the loop keeps polling through timeouts; without it, the first
            // empty poll returns.
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This arrives before the first encoded frame, and the muxer must be started
                // before muxVideoFrame is called.
                muxer.start(codec.outputFormat)
            } else if (index >= 0) {
                // The codec config (SPS/PPS) already travels in the output format.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    bufferInfo.size = 0
                }
                // Empty buffers and zeroed config buffers are not written, but they are still
                // released below.
                if (bufferInfo.size > 0) {
                    muxer.muxVideoFrame(codec.getOutputBuffer(index)!!, bufferInfo)
                }
                // Every dequeued buffer goes back to the codec whether it was written or not;
                // otherwise the encoder runs out of output buffers.
                codec.releaseOutputBuffer(index, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    /**
     * ARGB to YUV 4:2:0 with interleaved U and V (NV12), BT.601 limited range.
     */
    private fun toNv12(bitmap: Bitmap) {
        val width = config.width
        val height = config.height
        val bw = bitmap.width
        val bh = bitmap.height
        // Only the overlap of bitmap and frame is read, with width as the row stride, so pixels
        // keeps the frame's layout; the loops below clamp coordinates to stay inside that overlap.
        bitmap.getPixels(pixels, 0, width, 0, 0, minOf(bw, width), minOf(bh, height))
        // The UV plane starts right after the Y plane.
        var uv = width * height
        for (y in 0 until height) {
            val sy = minOf(y, bh - 1)
            for (x in 0 until width) {
                val c = pixels[sy * width + minOf(x, bw - 1)]
                val r = (c shr 16) and 0xff
                val g = (c shr 8) and 0xff
                val b = c and 0xff
                // Y stays in 16..235: black gives (128 shr 8) + 16 = 16, and white gives ((220×255
                // + 128) shr 8) + 16 = 235.
                yuv[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // One U,V pair per 2×2 block, taken from its top-left pixel; a gray pixel gives
                // 128 for both. With even width and height this writes exactly width×height/2
                // bytes.
                if (y and 1 == 0 && x and 1 == 0) {
                    yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * Every dequeue waits at most 10 ms.
         */
        private const val TIMEOUT_US = 10_000L
    }
}
