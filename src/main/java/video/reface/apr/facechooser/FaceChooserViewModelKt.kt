package video.reface.apr.facechooser

/**
 * File-private log tag, named after the view model class.
 */
private val TAG = FaceChooserViewModel::class.java.simpleName
