/*
 * Copies a result, read from any content uri, into the shared gallery. saveToDevice runs the copy
 * on the io scheduler and reports through a LiveData that starts as Loading; the Action and
 * Consumer move it to its final state. saveAndroid10 writes through a pending MediaStore row.
 * saveAndroidOld writes a file into the public directory and passes it to the media scanner.
 */
package video.reface.apr.share

import android.app.Application
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.disposedBy

/**
 * Saves results to the device's gallery: through MediaStore from API 29, into the public folder
 * before.
 */
class ShareViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Each format carries what both writers need: the MIME type, the extension for the file name,
     * the public directory (also used as RELATIVE_PATH) and the MediaStore collection that takes a
     * new row.
     */
    enum class Format(val mimeType: String, val extension: String, val directory: String, val collection: Uri) {
        MP4("video/mp4", "mp4", Environment.DIRECTORY_MOVIES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
        GIF("image/gif", "gif", Environment.DIRECTORY_PICTURES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    }

    /**
     * Holds the running saves, so clearing the model disposes any copy still in progress.
     */
    private val subs = CompositeDisposable()

    fun saveToDevice(uri: Uri, format: Format): LiveData<LiveResult<Unit>> {
        // Starts as Loading, so an observer that arrives before the copy ends waits instead of
        // getting no value.
        val liveData = MutableLiveData<LiveResult<Unit>>(LiveResult.Loading())
        Completable.fromCallable(SaveToDeviceCallable(this, uri, format))
            .subscribeOn(Schedulers.io())
            .subscribe(SaveToDeviceAction(this, liveData), SaveToDeviceConsumer(this, liveData))
            .disposedBy(subs)
        return liveData
    }

    /**
     * The name carries the current time in milliseconds, e.g. swap_1000.gif for a GIF saved at
     * 1000 ms.
     */
    private fun fileName(format: Format) = "swap_${System.currentTimeMillis()}.${format.extension}"

    @Throws(IOException::class)
    fun saveAndroid10(uri: Uri, format: Format) {
        val resolver = getApplication<Application>().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(format))
            put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, format.directory)
            // IS_PENDING 1 keeps the new row hidden from other apps while its bytes are still
            // being written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert gives null when no row can be made; that becomes an IOException, so the
        // subscriber sees a failure.
        val item = resolver.insert(format.collection, values) ?: throw IOException("cannot add $uri to the media store")
        try {
            val output = resolver.openOutputStream(item) ?: throw IOException("cannot write $item")
            output.use { out ->
                val input = resolver.openInputStream(uri) ?: throw IOException("cannot read $uri")
                input.use { it.copyTo(out) }
            }
        } catch (e: IOException) {
            // On any copy failure the half-written row is removed before the error goes on, so the
            // gallery keeps no empty or partial item.
            resolver.delete(item, null, null)
            throw e
        }
        // Cleared once the bytes are written, so the gallery shows the item.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(item, values, null, null)
    }

    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    fun saveAndroidOld(uri: Uri, format: Format) {
        val app = getApplication<Application>()
        val dir = Environment.getExternalStoragePublicDirectory(format.directory)
        // An existing directory is kept; otherwise mkdirs must succeed, or the save fails before
        // any file is opened.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val file = File(dir, fileName(format))
        val input = app.contentResolver.openInputStream(uri) ?: throw IOException("cannot read $uri")
        // use closes both streams even when the copy throws.
        input.use { inp -> file.outputStream().use { inp.copyTo(it) } }
        // Lets the gallery find the new file.
        MediaScannerConnection.scanFile(app, arrayOf(file.path), arrayOf(format.mimeType), null)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes any copy still running, so no callback reaches a cleared model.
        subs.clear()
    }
}
