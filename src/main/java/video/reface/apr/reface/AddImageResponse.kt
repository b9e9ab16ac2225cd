/*
 * Bundles the new id, image_path, ImageInfo and a success flag.
 */
package video.reface.apr.reface

data class AddImageResponse(
    val id: String,
    val image_path: String,
    val imageInfo: ImageInfo,
    val success: Boolean
)
