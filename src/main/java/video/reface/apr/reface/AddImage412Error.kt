/*
 * Holds an integer code and a message string, compared by value.
 */
package video.reface.apr.reface

data class AddImage412Error(
    val code: Int,
    val message: String
)
