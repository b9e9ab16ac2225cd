/*
 * Holds an id, title and icon string, compared by value.
 */
package video.reface.apr.reface

data class Auditorial(
    val id: Long,
    val title: String,
    val icon: String
)
