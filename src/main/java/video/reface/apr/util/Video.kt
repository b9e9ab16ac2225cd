/*
 * Video helpers: read the pixel size, loop a short clip by copying samples, and recrop to a new
 * aspect ratio through GPUMp4Composer. repeatIfShort runs synchronously inside
 * Completable.fromAction. makeNewRatio starts the composer and completes from its listener
 * callbacks.
 */
package video.reface.apr.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Size
import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.GPUMp4Composer
import io.reactivex.Completable
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt

fun getVideoResolution(path: String): Size {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        // Both keys must be present, or the call throws; release runs either way.
        return Size(width!!.toInt(), height!!.toInt())
    } finally {
        retriever.release()
    }
}

/**
 * Copies input to output, playing it over and over until it lasts at least minDuration seconds.
 * Samples are copied as they are (no re-encoding), with their times shifted on each pass.
 */
fun repeatIfShort(input: File, output: File, minDuration: Float): Completable = Completable.fromAction {
    val extractor = MediaExtractor()
    val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    try {
        extractor.setDataSource(input.path)
        // Every track is selected and given a muxer track; tracks maps each extractor index to its
        // muxer index.
        val tracks = (0 until extractor.trackCount).map { track ->
            extractor.selectTrack(track)
            muxer.addTrack(extractor.getTrackFormat(track))
        }
        // Each pass is as long as the longest track, so audio and video shift together from pass
        // to pass.
        val durationUs = (0 until extractor.trackCount)
            .maxOf { extractor.getTrackFormat(it).getLong(MediaFormat.KEY_DURATION) }
        muxer.start()
        // One 4 MiB buffer is reused for every sample.
        val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        var offsetUs = 0L
        // do-while copies the clip at least once. E.g. a 3 s clip with minDuration 7: passes start
        // at 0, 3 and 6 s, the offset then reaches 9 s and the loop stops, giving 9 s of output.
        do {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                // A sample keeps its time within the pass plus the pass offset, so timestamps keep
                // rising across passes.
                info.set(0, size, offsetUs + extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(tracks[extractor.sampleTrackIndex], buffer, info)
                extractor.advance()
            }
            offsetUs += durationUs
        } while (offsetUs < minDuration * 1_000_000)
        // stop finishes the MP4. It is skipped if copying throws; release runs in both cases.
        muxer.stop()
    } finally {
        muxer.release()
        extractor.release()
    }
}

/**
 * Re-encodes input to output with width/height equal to ratio: the height stays and the sides
 * are cropped (e.g. 1080x1920 at 0.5 becomes 960x1920).
 */
fun makeNewRatio(input: File, output: File, ratio: Float): Completable = Completable.create { emitter ->
    val size = getVideoResolution(input.path)
    // Encoders want even sizes.
    val width = (size.height * ratio / 2).roundToInt() * 2
    // The width above is rounded to a multiple of two, e.g. height 1000 at ratio 0.333: 166.5
    // rounds to 167, giving 334.
    val composer = GPUMp4Composer(input.path, output.path)
        .size(width, size.height)
        .fillMode(FillMode.PRESERVE_ASPECT_CROP)
        .listener(object : GPUMp4Composer.Listener {
            override fun onProgress(progress: Double) {}

            // Completion comes from the composer through this listener, not from start returning.
            override fun onCompleted() = emitter.onComplete()

            // Cancelling emits nothing.
            override fun onCanceled() {}

            override fun onFailed(exception: Exception) {
                emitter.tryOnError(exception)
            }
        })
    composer.start()
    // Disposing the Completable cancels the encode.
    emitter.setCancellable { composer.cancel() }
}
