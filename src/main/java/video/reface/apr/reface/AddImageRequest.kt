/*
 * Carries the one image_url string that an add-image request holds.
 */
package video.reface.apr.reface

data class AddImageRequest(
    val image_url: String
)
