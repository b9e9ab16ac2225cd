/*
 * Converts a swap result video into an animated GIF without an image library. mp4ToGif samples
 * frames with MediaMetadataRetriever, scales them down and passes each one to a GifWriter, which
 * it creates from the first frame's size. GifWriter writes the header and palette on construction,
 * one image block per addFrame and the trailer on finish, so the calls must come in that order on
 * one stream.
 */
package video.reface.apr.swap

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.min

/**
 * With a 100 ms step, a 3 s video gives frames at 0, 100, …, 2900 ms, which is 30 frames, each
 * shown for 10 hundredths of a second.
 */
private const val GIF_FRAME_MILLIS = 100L
private const val GIF_MAX_WIDTH = 320

/**
 * Turns an mp4 into a looping gif of its frames, one every GIF_FRAME_MILLIS, at most GIF_MAX_WIDTH
 * wide. Fails with IOException when no frame can be read.
 */
internal fun mp4ToGif(mp4: File, gif: File) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(mp4.path)
        // A missing or unreadable duration counts as 0. The frame at time 0 is still taken,
        // because the loop tests the time only after the first frame.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        gif.outputStream().buffered().use { out ->
            var writer: GifWriter? = null
            var time = 0L
            do {
                // time is in milliseconds and getFrameAtTime takes microseconds; a null frame ends
                // the sampling early.
                val frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: break
                val width = min(frame.width, GIF_MAX_WIDTH)
                // Integer math keeps the aspect ratio: a 640x480 frame becomes 320x240, and a
                // frame narrower than 320 keeps its size.
                val height = frame.height * width / frame.width
                val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
                // The writer takes the first frame's size; later frames are scaled by the same
                // rule, so they match while the video keeps one size.
                val w = writer ?: GifWriter(out, width, height).also { writer = it }
                w.addFrame(scaled, (GIF_FRAME_MILLIS / 10).toInt())
                time += GIF_FRAME_MILLIS
            } while (time < durationMs)
            // finish returns Unit, so the throw runs only when no writer was made, that is, when
            // no frame was read.
            writer?.finish() ?: throw IOException("no frame read from $mp4")
        }
    } finally {
        retriever.release()
    }
}

/**
 * Writes a GIF89a that loops forever. Every frame is mapped to one fixed palette, a 6x6x6 colour
 * cube, and LZW-compressed.
 */
internal class GifWriter(private val out: OutputStream, private val width: Int, private val height: Int) {

    init {
        out.write("GIF89a".toByteArray())
        short(width)
        short(height)
        out.write(0xF7) // global colour table of 256 entries
        out.write(0)
        out.write(0)
        for (i in 0 until 256) {
            // Entries 0 to 215 form the cube: red c/36, green c/6%6 and blue c%6, each level times
            // 51 to reach 0..255, so entry 215 is white. Entries 216 to 255 are black, and cube
            // never produces them.
            val c = if (i < 216) i else 0
            out.write(c / 36 * 51)
            out.write(c / 6 % 6 * 51)
            out.write(c % 6 * 51)
        }
        // Application extension: loop forever.
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
        out.write("NETSCAPE2.0".toByteArray())
        // A 3-byte sub-block: 1, then the loop count 0 as a little-endian short, then the block
        // terminator.
        out.write(byteArrayOf(3, 1, 0, 0, 0))
    }

    /** Adds a frame of exactly width x height, shown for delay hundredths of a second. */
    fun addFrame(bitmap: Bitmap, delay: Int) {
        // A graphic control extension with no disposal or transparency flags, then the delay, no
        // transparent index and the terminator. The image descriptor after it covers the whole
        // canvas, at 0,0, with no local colour table.
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0))
        short(delay)
        out.write(0)
        out.write(0)
        out.write(0x2C)
        short(0)
        short(0)
        short(width)
        short(height)
        out.write(0)
        // The bitmap must be at least width x height, since getPixels reads exactly that area.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        lzw(IntArray(pixels.size) { cube(pixels[it]) })
    }

    fun finish() {
        out.write(0x3B)
        out.flush()
    }

    private fun cube(argb: Int): Int {
        // Rounds each channel to the nearest of six levels: 0..25 gives 0, 26..76 gives 1, and
        // 230..255 gives 5. Alpha is dropped.
        fun level(v: Int) = ((v and 0xFF) + 25) / 51
        // Pure red 0xFFFF0000 gives 5*36 + 0 + 0 = index 180.
        return level(argb shr 16) * 36 + level(argb shr 8) * 6 + level(argb)
    }

    /**
     * GIF stores 16-bit values little-endian, low byte first.
     */
    private fun short(v: Int) {
        out.write(v and 0xFF)
        out.write(v shr 8 and 0xFF)
    }

    private fun lzw(indices: IntArray) {
        val data = ByteArrayOutputStream()
        // Codes are packed least significant bit first into bits and flushed a whole byte at a
        // time. codeSize starts at 9 because 8-bit pixels leave codes 256 and 257 for CLEAR and
        // EOI.
        var bits = 0
        var bitCount = 0
        var codeSize = 9
        fun emit(code: Int) {
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                data.write(bits and 0xFF)
                bits = bits ushr 8
                bitCount -= 8
            }
        }
        // A key packs the prefix code, at most 4095, above the next 8-bit pixel index, so each
        // prefix-plus-pixel string has exactly one entry.
        val table = HashMap<Int, Int>()
        var next = EOI + 1
        emit(CLEAR)
        var prefix = indices[0]
        // The first index already forms the starting prefix, so the loop begins at the second
        // pixel.
        for (i in 1 until indices.size) {
            val key = prefix shl 8 or indices[i]
            val code = table[key]
            // A known string is extended. Otherwise the longest match is written and the new
            // string gets the next free code.
            if (code != null) {
                prefix = code
                continue
            }
            emit(prefix)
            if (next < MAX_CODES) {
                table[key] = next++
                if (next > 1 shl codeSize && codeSize < 12) codeSize++
            } else {
                // Once all 4096 codes are used, a CLEAR is written at the current width and the
                // table and sizes restart at 9 bits.
                emit(CLEAR)
                table.clear()
                next = EOI + 1
                codeSize = 9
            }
            // The pixel that broke the match starts the next string.
            prefix = indices[i]
        }
        emit(prefix)
        // The decoder adds its last entry on reading that code, and may widen the codes before EOI.
        if (next >= 1 shl codeSize && codeSize < 12) codeSize++
        emit(EOI)
        // The last partial byte is written with its unused high bits zero.
        if (bitCount > 0) data.write(bits and 0xFF)

        out.write(8) // minimum code size
        val bytes = data.toByteArray()
        var pos = 0
        // Data goes out in sub-blocks of at most 255 bytes, each led by its length: 600 bytes go
        // as 255, 255 and 90, then the 0 terminator.
        while (pos < bytes.size) {
            val n = min(255, bytes.size - pos)
            out.write(n)
            out.write(bytes, pos, n)
            pos += n
        }
        out.write(0)
    }

    companion object {
        private const val CLEAR = 256
        private const val EOI = 257
        private const val MAX_CODES = 4096
    }
}
