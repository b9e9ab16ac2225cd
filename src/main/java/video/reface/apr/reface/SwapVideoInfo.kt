/*
 * Holds one swapped video's details; the generated equals compares the facemapping arrays by
 * reference, not by content.
 */
package video.reface.apr.reface

data class SwapVideoInfo(
    val id: String,
    val video_path: String,
    val original_video_id: String,
    val facemapping: MutableMap<String, Array<String>>,
    val has_watermark: Boolean,
    val processing_time: Float,
    val status: Int,
    val status_description: String
)
