package video.reface.apr.gif2mp4

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.Buffer
import java.nio.ByteBuffer

class Mp4FrameMuxer(path: String) {

    private val mMuxer: MediaMuxer =
        MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var mVideoTrackIndex: Int = 0

    /**
     * Returns true if the muxer is ready to receive frames.
     */
    var isStarted: Boolean = false
        private set

    /**
     * Writes an encoded frame to the muxer.
     *
     *
     * The presentation time is read from [MediaCodec.BufferInfo.presentationTimeUs].
     *
     * @param encodedData The encoded data for the frame.
     */
    fun muxVideoFrame(encodedData: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        (encodedData as Buffer).position(bufferInfo.offset)
        (encodedData as Buffer).limit(bufferInfo.offset + bufferInfo.size)
        mMuxer.writeSampleData(mVideoTrackIndex, encodedData, bufferInfo)
    }

    fun release() {
        // MediaMuxer.stop throws if start() was never called.
        mMuxer.stop()
        mMuxer.release()
    }

    fun start(format: MediaFormat) {
        // The single track must be added before the muxer starts. Frames need the index it
        // returns.
        mVideoTrackIndex = mMuxer.addTrack(format)
        mMuxer.start()
        isStarted = true
    }
}
