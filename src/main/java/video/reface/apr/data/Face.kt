package video.reface.apr.data

/**
 * A face the user added (a row of table Face). versions lists the backend model versions the face
 * was processed for; "Original" is the built-in placeholder.
 */
data class Face(
    val id: String,
    val versions: List<String>,
    val parentFaceId: String,
    val imageUrl: String,
    val createdAt: Long
)
