/*
 * Waits for a result to be ready, then saves it or sends it to a share target. Every wait goes
 * through whenReady, which observes a LiveResult LiveData with the activity as lifecycle owner. It
 * acts on the first Success, shows an error dialog on the first Failure and removes itself in
 * either case; pending tracks these observers so destroy can drop them. Saving chains the mp4 and
 * then the optional gif through ShareViewModel. Sending builds an ACTION_SEND that start aims at
 * one package, with the system chooser as fallback.
 */
package video.reface.apr.share

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import video.reface.apr.R
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogOk

/**
 * Saves or sends a result once its LiveData holds a Success; a Failure shows an error dialog. Share
 * targets get an ACTION_SEND with the content uri; a target app that is not installed falls back to
 * the system chooser.
 */
class Sharer(private val activity: AppCompatActivity) {

    /**
     * Scoped to the activity, so a save started here outlives a configuration change of that
     * activity.
     */
    private val model = ViewModelProvider(activity).get(ShareViewModel::class.java)

    /**
     * Every observer still waiting, paired with its LiveData; an entry leaves when its result
     * arrives or on destroy.
     */
    private val pending = mutableListOf<Pair<LiveData<*>, Observer<*>>>()

    private fun <T> whenReady(data: LiveData<LiveResult<T>>, action: (T) -> Unit) {
        val observer = object : Observer<LiveResult<T>> {
            override fun onChanged(result: LiveResult<T>?) {
                // Loading and null values are ignored, so the observer stays until a final result
                // arrives.
                if (result is LiveResult.Success) {
                    // Removed before the action runs, so a later value on the same LiveData cannot
                    // repeat the save or the share.
                    stop(data, this)
                    action(result.value)
                } else if (result is LiveResult.Failure) {
                    stop(data, this)
                    activity.dialogOk(R.string.dialog_oops, R.string.dialog_smth_went_wrong) {}
                }
            }
        }
        // Added before observe, because observe can deliver an already stored value at once, and
        // stop must then find this entry to remove it.
        pending.add(data to observer)
        data.observe(activity, observer)
    }

    private fun <T> stop(data: LiveData<T>, observer: Observer<T>) {
        data.removeObserver(observer)
        // Matched by identity, since one LiveData may have several observers waiting.
        pending.removeAll { it.second === observer }
    }

    private fun saveToDevice(uri: Uri, format: ShareViewModel.Format, onSaved: () -> Unit) =
        whenReady(model.saveToDevice(uri, format)) { onSaved() }

    /**
     * Saves the mp4, then the gif if one is given, and calls onSaved when all are saved.
     */
    fun save(mp4: LiveData<LiveResult<Uri>>, gif: LiveData<LiveResult<Uri>>?, onSaved: () -> Unit) {
        // Runs strictly in sequence. The gif is awaited only after the mp4 is saved, and onSaved
        // runs once, after the last file. A failure at any step shows the dialog and ends the
        // chain without calling onSaved.
        whenReady(mp4) { mp4Uri ->
            saveToDevice(mp4Uri, ShareViewModel.Format.MP4) {
                if (gif == null) onSaved() else whenReady(gif) { gifUri ->
                    saveToDevice(gifUri, ShareViewModel.Format.GIF, onSaved)
                }
            }
        }
    }

    fun whatsApp(data: LiveData<LiveResult<Uri>>, mimeType: String) = send(data, mimeType, WHATSAPP)

    /**
     * Aims at the system's default SMS app; when there is none the package is null and the chooser
     * opens.
     */
    fun message(data: LiveData<LiveResult<Uri>>, mimeType: String) =
        send(data, mimeType, Telephony.Sms.getDefaultSmsPackage(activity))

    fun fbMessenger(data: LiveData<LiveResult<Uri>>, mimeType: String) = send(data, mimeType, MESSENGER)

    fun more(data: LiveData<LiveResult<Uri>>, mimeType: String) = send(data, mimeType, null)

    /**
     * Always sent as mp4, whatever the result's actual type.
     */
    fun instagram(data: LiveData<LiveResult<Uri>>) = send(data, "video/mp4", INSTAGRAM)

    /**
     * Opens the video as the background of a new Instagram story.
     */
    fun stories(data: LiveData<LiveResult<Uri>>) = whenReady(data) { uri ->
        val intent = Intent(INSTAGRAM_STORY)
            .setDataAndType(uri, "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The fallback is a plain mp4 ACTION_SEND through the chooser, used when no app handles
        // the story action.
        start(intent, Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri))
    }

    private fun send(data: LiveData<LiveResult<Uri>>, mimeType: String, targetPackage: String?) = whenReady(data) { uri ->
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The package is set on a copy, so the fallback intent stays unaimed; with no package the
        // target is null and the chooser opens at once.
        start(if (targetPackage == null) null else Intent(intent).setPackage(targetPackage), intent)
    }

    private fun start(target: Intent?, fallback: Intent) {
        // The breadcrumb names the target's package, else its action, else "chooser".
        breadcrumb(TAG, "sharing to ${target?.`package` ?: target?.action ?: "chooser"}")
        try {
            // resolveActivity checks for a handling app before starting. The catch covers an app
            // that still fails to start. Both cases fall through to the chooser.
            if (target != null && target.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(target)
                return
            }
        } catch (e: ActivityNotFoundException) {
            breadcrumb(TAG, "no app for $target")
        }
        // The read grant is added here because the story fallback is built without it.
        fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(fallback, null))
    }

    /**
     * Drops the saves and shares still waiting for their result.
     */
    fun destroy() {
        @Suppress("UNCHECKED_CAST")
        pending.toList().forEach { (data, observer) -> (data as LiveData<Any>).removeObserver(observer as Observer<Any>) }
        pending.clear()
    }

    companion object {
        private val TAG = Sharer::class.java.simpleName
        private const val WHATSAPP = "com.whatsapp"
        private const val MESSENGER = "com.facebook.orca"
        private const val INSTAGRAM = "com.instagram.android"
        private const val INSTAGRAM_STORY = "com.instagram.share.ADD_TO_STORY"
    }
}
