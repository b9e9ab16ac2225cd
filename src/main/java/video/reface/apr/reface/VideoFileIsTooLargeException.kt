/*
 * A RefaceException subtype with no members, so handlers can catch this case by type.
 */
package video.reface.apr.reface

class VideoFileIsTooLargeException : RefaceException()
