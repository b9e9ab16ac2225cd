package video.reface.apr.profile

/**
 * Private to this file; holds the view model's simple class name.
 */
private val TAG = EditFacesViewModel::class.java.simpleName
