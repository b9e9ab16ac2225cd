/*
 * A RefaceException subtype with no message, cause or extra fields.
 */
package video.reface.apr.reface

class SafetyNetNegativeException : RefaceException()
