/*
 * Shows the app's alert dialogs: a plain OK, a retry after a generic error, cancel or retry, the
 * SafetyNet refusal and the update prompt. All of them go through dialog, which sets the title and
 * message and makes the dialog non-cancelable. The user must therefore press a button, and each
 * dialog ends in exactly one of the given callbacks. The Activity and Fragment overloads only
 * supply the context; the Fragment ones use requireContext and so throw when the fragment is not
 * attached.
 */
package video.reface.apr.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import video.reface.apr.R

/**
 * setCancelable(false) stops Back and outside taps from closing the dialog without running any
 * callback.
 */
private fun dialog(context: Context, @StringRes title: Int, @StringRes message: Int) =
    AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)

fun dialogOk(context: Context, @StringRes titleRes: Int, @StringRes messageRes: Int, onOk: () -> Unit) {
    dialog(context, titleRes, messageRes).setPositiveButton(R.string.dialog_ok) { _, _ -> onOk() }.show()
}

fun Activity.dialogOk(@StringRes title: Int, @StringRes message: Int, onOk: () -> Unit) =
    dialogOk(this, title, message, onOk)

fun Fragment.dialogOk(@StringRes title: Int, @StringRes message: Int, onOk: () -> Unit) =
    dialogOk(requireContext(), title, message, onOk)

/**
 * Title and message are fixed to the generic error text; only the retry action varies.
 */
fun dialogRetry(context: Context, onRetry: () -> Unit) {
    dialog(context, R.string.dialog_oops, R.string.dialog_smth_went_wrong)
        .setPositiveButton(R.string.dialog_retry) { _, _ -> onRetry() }.show()
}

fun Activity.dialogRetry(onRetry: () -> Unit) = dialogRetry(this, onRetry)

fun Fragment.dialogRetry(onRetry: () -> Unit) = dialogRetry(requireContext(), onRetry)

fun dialogCancelRetry(
    context: Context,
    @StringRes title: Int,
    @StringRes message: Int,
    onCancel: () -> Unit,
    onRetry: () -> Unit
) {
    // Cancel is on the negative button and Retry on the positive one.
    dialog(context, title, message)
        .setNegativeButton(R.string.dialog_cancel) { _, _ -> onCancel() }
        .setPositiveButton(R.string.dialog_retry) { _, _ -> onRetry() }
        .show()
}

fun Fragment.dialogCancelRetry(
    @StringRes title: Int,
    @StringRes message: Int,
    onCancel: () -> Unit,
    onRetry: () -> Unit
) = dialogCancelRetry(requireContext(), title, message, onCancel, onRetry)

/**
 * The backend refused this device (SafetyNet attestation failed).
 */
fun dialogSafetyNet(context: Context, onOk: () -> Unit) =
    dialogOk(context, R.string.dialog_safetynet_title, R.string.dialog_safetynet_message, onOk)

fun Activity.dialogSafetyNet(onOk: () -> Unit) = dialogSafetyNet(this, onOk)

/**
 * The backend asks for a newer app: Update opens the store page, then runs onUpdate.
 */
fun dialogUpdate(context: Context, onUpdate: () -> Unit, onCancel: () -> Unit = {}) {
    dialog(context, R.string.dialog_update_title, R.string.dialog_update_message)
        .setNegativeButton(R.string.dialog_cancel) { _, _ -> onCancel() }
        .setPositiveButton(R.string.dialog_update) { _, _ ->
            val page = Uri.parse("market://details?id=${context.packageName}")
            // With no app for market: links, startActivity throws ActivityNotFoundException. It is
            // logged, and onUpdate below still runs, so the caller's next step does not depend on
            // the store opening.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, page))
            } catch (e: ActivityNotFoundException) {
                sentryError("dialogUpdate", "no store app", e)
            }
            onUpdate()
        }
        .show()
}

/**
 * onCancel defaults to doing nothing, so pressing Cancel just closes the dialog.
 */
fun Activity.dialogUpdate(onUpdate: () -> Unit, onCancel: () -> Unit = {}) =
    dialogUpdate(this, onUpdate, onCancel)
