/*
 * Wraps a single AddImage412Error under the error property.
 */
package video.reface.apr.reface

data class AddImage412(
    val error: AddImage412Error
)
