package video.reface.apr.gif2mp4

/**
 * Settings of one H.264 encoding: frame size in pixels (even numbers), frame rate, bit rate in bits
 * per second and the distance between key frames in seconds.
 */
data class EncoderConfig(
    val width: Int,
    val height: Int,
    val fps: Float,
    val bitRate: Int,
    val iFrameIntervalSec: Int
)
