/*
 * Carries a video id, its persons and a map from strings to string arrays.
 */
package video.reface.apr.swap

import video.reface.apr.reface.Person

data class VideoToSwap(
    val videoId: String,
    val persons: List<Person>,
    val mapForSwap: Map<String, Array<String>>
)
