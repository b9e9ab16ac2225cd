/*
 * Pairs a video_url with a tenor_id, both non-null strings.
 */
package video.reface.apr.reface

data class AddTenorVideoRequest(
    val video_url: String,
    val tenor_id: String
)
