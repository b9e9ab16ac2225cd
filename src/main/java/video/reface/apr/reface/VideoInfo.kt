/*
 * Groups a video's id, path, person list, status code and pixel dimensions.
 */
package video.reface.apr.reface

data class VideoInfo(
    val id: String,
    val path: String,
    val persons: List<Person>,
    val status: Int,
    val width: Int,
    val height: Int
)
