/*
 * Holds one gif record and converts it to Gif.
 */
package video.reface.apr.reface

import video.reface.apr.data.Gif

data class ApiGif(
    val id: Long,
    val persons: List<Person>,
    val video_id: String,
    val video_preview: String?,
    val path: String,
    val webp_path: String,
    val width: Int,
    val height: Int
) {
    /**
     * Arguments are passed by position and video_preview is dropped, so if Gif's parameter order
     * changed, path/webp_path or width/height could swap without a compile error.
     */
    fun toGif(): Gif = Gif(
        id,
        video_id,
        path,
        webp_path,
        width,
        height,
        persons
    )
}
