package video.reface.apr.newimage

/**
 * Log tag from the class name, "CameraFragment".
 */
private val TAG = CameraFragment::class.java.simpleName
