/*
 * Image record: size, path, processing status and time, and faces keyed by string.
 */
package video.reface.apr.reface

data class ImageInfo(
    val id: String,
    val width: Int,
    val height: Int,
    val image_path: String,
    val status: ImageProcessingStatus,
    val status_description: String,
    val processing_time: String,
    val faces: Map<String, Face>
)
