/*
 * A RefaceException subtype that callers can catch on its own.
 */
package video.reface.apr.reface

class BadPhotoQualityException : RefaceException()
