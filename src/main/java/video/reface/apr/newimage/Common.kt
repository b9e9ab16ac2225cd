/*
 * Shared helpers for the new-face screens: the keys and codes used to return a face id, a square
 * crop around a detected face box, and an error dialog chosen by exception type.
 */
package video.reface.apr.newimage

import android.app.Activity
import android.graphics.Bitmap
import kotlin.math.min
import video.reface.apr.R
import video.reface.apr.reface.BadPhotoQualityException
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.SafetyNetNegativeException
import video.reface.apr.reface.TooManyFacesException
import video.reface.apr.reface.UpdateRequiredException
import video.reface.apr.util.dialogCancelRetry
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogSafetyNet
import video.reface.apr.util.dialogUpdate

/**
 * The face-id extra; NEW_FACE_REQUEST_CODE and NEW_FACE_RESULT_CODE are matched by callers such as
 * FaceChooserDialog.
 */
const val FACE_ID = "faceId"
const val NEW_FACE_REQUEST_CODE = 1
const val NEW_FACE_RESULT_CODE = 1

/**
 * bbox holds two corners, [left, top] then [right, bottom], and scale maps them to bitmap pixels.
 */
fun cropFace(bitmap: Bitmap, bbox: List<Array<Int>>, scale: Float): Bitmap {
    // toInt truncates toward zero, so with scale 1.5 a left of 7 becomes 10.
    val left = (bbox[0][0] * scale).toInt()
    val top = (bbox[0][1] * scale).toInt()
    val right = (bbox[1][0] * scale).toInt()
    val bottom = (bbox[1][1] * scale).toInt()

    // Crop a centered square by the smaller side
    val width = right - left
    val height = bottom - top
    // Example: a box from 10,20 to 110,80 gives width 100 and height 60, so the crop is a 60-pixel
    // square at x 30, y 20.
    val maxSide = min(width, height)
    // Centering halves the excess and rounds down when it is odd: width 101 and height 60 put the
    // square 20 pixels in from the left.
    val xSquared = left + (width - maxSide) / 2
    val ySquared = top + (height - maxSide) / 2
    // createBitmap throws if the square reaches past the bitmap edges or has zero size.
    return Bitmap.createBitmap(bitmap, xSquared, ySquared, maxSide, maxSide)
}

/**
 * No-face, bad-quality and too-many-faces errors show retryMessage and call onRetake. A SafetyNet
 * denial calls onBackendDenied, and an update requirement passes onBackendDenied as the update
 * dialog's first action. Anything else, null included, gets a generic dialog with finish as its
 * first action and onRetake as its second.
 */
fun Activity.showFaceErrors(
    exception: Throwable?,
    retryMessage: Int,
    onRetake: () -> Unit,
    onBackendDenied: () -> Unit
) {
    if (exception is NoFaceException) {
        dialogOk(
            this,
            R.string.camera_no_face_dialog_title,
            retryMessage,
        ) {
            onRetake()
        }
    } else if (exception is BadPhotoQualityException) {
        dialogOk(
            this,
            R.string.camera_bad_quality_dialog_title,
            retryMessage,
        ) {
            onRetake()
        }
    } else if (exception is TooManyFacesException) {
        dialogOk(
            this,
            R.string.camera_many_faces_dialog_title,
            retryMessage,
        ) {
            onRetake()
        }
    } else if (exception is SafetyNetNegativeException) {
        dialogSafetyNet(this) {
            onBackendDenied()
        }
    } else if (exception is UpdateRequiredException) {
        dialogUpdate(this, { onBackendDenied() }, {})
    } else {
        dialogCancelRetry(
            this,
            R.string.dialog_oops,
            R.string.dialog_smth_went_wrong,
            {
                finish()
            }
        ) { onRetake() }
    }
}
