/*
 * A RefaceException subtype with no extra state, so catch blocks can single it out.
 */
package video.reface.apr.reface

class AddNewFaceException : RefaceException()
