/*
 * A RefaceException subtype with no members, telling this failure apart by type.
 */
package video.reface.apr.reface

class VideoTooShortException : RefaceException()
