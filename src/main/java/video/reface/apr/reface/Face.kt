/*
 * One face record: box coordinates, its id, parrent_id and face_versions.
 */
package video.reface.apr.reface

data class Face(
    val bbox: List<Array<Int>>,
    val id: String,
    val parrent_id: String,
    val face_versions: List<String>
)
