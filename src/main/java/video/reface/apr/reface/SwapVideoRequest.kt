/*
 * Carries a video id, a face mapping and a watermark flag as one value.
 */
package video.reface.apr.reface

data class SwapVideoRequest(
    val video_id: String,
    val facemapping: Map<String, Array<String>>,
    val has_watermark: Boolean
)
