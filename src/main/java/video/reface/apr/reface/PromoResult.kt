/*
 * Groups two coordinate sets with an id, frame URL and swapped path.
 */
package video.reface.apr.reface

data class PromoResult(
    val face_params: PromoResultCoords,
    val video_params: PromoResultCoords,
    val id: Long,
    val frame_url: String,
    val swapped_path: String
)
