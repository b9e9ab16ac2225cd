/*
 * Holds three version strings, which Config fills by parsing remote JSON with Gson.
 */
package video.reface.apr

data class FaceVersions(
    val promo: String,
    val gifs: String,
    val image: String
)
