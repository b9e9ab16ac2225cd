/*
 * Generic base for home feed entries; each subclass fixes the content type.
 */
package video.reface.apr.reface

open class HomeModule<T>(
    val type: String,
    val id: Long,
    val content: T
)
