/*
 * Holds a video_url, from and to float bounds, and a preprocess flag.
 */
package video.reface.apr.reface

data class AddVideoRequest(
    val video_url: String,
    val from: Float,
    val to: Float,
    val preprocess: Boolean
)
