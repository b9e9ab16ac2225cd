/*
 * Bundles the success flag and ids with a nested SwapVideoInfo for the result.
 */
package video.reface.apr.reface

data class SwapVideoResponse(
    val success: Boolean,
    val video_id: String,
    val facemapping: Map<String, Array<String>>,
    val swap_image_id: String,
    val videoInfo: SwapVideoInfo
)
