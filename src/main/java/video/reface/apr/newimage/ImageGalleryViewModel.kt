/*
 * Backs an image picker: it queries the device's JPEG images, newest first, on an IO thread and
 * exposes the cursor as a LiveResult. It also turns a chosen image URI into a saved Face. To do
 * that it decodes a scaled bitmap, sends it to reface.addImage, crops the first detected face,
 * stores the crop in faceStorage and saves a Face row, posting Loading and then Success or Failure
 * to face. Work runs under subs or faceDisposable, and onCleared disposes both and closes the last
 * loaded cursor.
 */
package video.reface.apr.newimage

import android.app.Application
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import video.reface.apr.refaceApp
import video.reface.apr.data.Face
import video.reface.apr.reface.RefaceException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.decodeScaled
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

class ImageGalleryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The query starts only on the first read of imagesCursor, so creating the view model touches
     * no storage.
     */
    val imagesCursor: LiveData<LiveResult<Cursor>> by lazy {
        queryImages()
    }

    val face = MutableLiveData<LiveResult<Face>>()
    private val subs = CompositeDisposable()

    private fun loadCursor(): Cursor? {
        val col = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
        )

        // The two placeholders are bound in order from arg, so a row matches when its MIME type is
        // either jpg or jpeg.
        val where: String = MediaStore.Images.Media.MIME_TYPE + " = ? or " +
                MediaStore.Images.Media.MIME_TYPE + " = ?"
        val arg = arrayOf("image/jpg", "image/jpeg")

        return refaceApp().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                col,
                where,
                arg,
                "${MediaStore.Images.Media.DATE_TAKEN} DESC"
        )
    }

    /**
     * It is written on an IO thread and read in onCleared on the main thread.
     */
    @Volatile
    private var loaded: Cursor? = null

    private fun queryImages(): LiveData<LiveResult<Cursor>> {
        val data = MutableLiveData<LiveResult<Cursor>>()
        Single.fromCallable {
            // A null cursor from the resolver throws here, so the subscriber posts Failure instead
            // of Success.
            loadCursor()!!.also { loaded = it }
        }
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { cursor -> data.postValue(LiveResult.Success(cursor)) },
                        { exception ->
                            data.postValue(LiveResult.Failure(exception))
                        }
                )
                .disposedBy(subs)
        return data
    }

    private var faceDisposable: Disposable? = null

    fun createFace(uri: Uri) {
        // Only one face creation runs at a time, and calls made while one is in flight are ignored
        // until doFinally clears faceDisposable.
        if (faceDisposable != null) return

        face.postValue(LiveResult.Loading())

        faceDisposable = Single.fromCallable {
            decodeScaled(refaceApp().contentResolver, uri, 1500)
        }
                .doOnSuccess {
                    breadcrumb(javaClass.simpleName, "bitmap scaled")
                }
                .subscribeOn(Schedulers.io())
                .flatMap { bitmap ->
                    refaceApp().reface.addImage(bitmap)
                    .flatMap { info ->
                        val refaceFace = info.faces.values.first()
                        // The bbox is scaled by local width over the width addImage reports; for
                        // example, 1500 over 3000 gives 0.5. The call to first() just above throws
                        // when info.faces is empty, which reaches the error branch.
                        val faceBitmap = try {
                            cropFace(bitmap, refaceFace.bbox, bitmap.width.toFloat() / info.width)
                        } finally {
                            bitmap.recycle()
                        }
                        val faceUri = refaceApp().faceStorage.add(refaceFace.id, faceBitmap)
                        faceBitmap.recycle()

                        val savedFace = Face(
                                id = refaceFace.id,
                                versions = refaceFace.face_versions,
                                parentFaceId = refaceFace.parrent_id,
                                imageUrl = faceUri.toString(),
                                createdAt = System.currentTimeMillis()
                        )
                        // The save completes without a value, so the same Face is emitted
                        // afterwards for the subscriber.
                        refaceApp().db.faceDao().save(savedFace).toSingleDefault(savedFace)
                    }
                    .doFinally {
                        // This also frees the bitmap when addImage fails before the crop runs.
                        bitmap.recycle()
                    }
                }
                .doOnSuccess {
                    breadcrumb(javaClass.simpleName, "face saved")
                }.doFinally {
                    // This runs after success or error, so createFace accepts a new URI again.
                    faceDisposable = null
                }
                .subscribe(
                { savedFace ->
                    face.postValue(LiveResult.Success(savedFace))
                }, { exception ->
                    if (exception is RefaceException || exception is TimeoutException || exception is UnknownHostException) {
                        breadcrumb(javaClass.simpleName, "cannot upload image: $exception")
                    } else {
                        // log other exceptions
                        sentryError(javaClass.simpleName, "cannot upload image", exception)
                    }
                    face.postValue(LiveResult.Failure(exception))
                })
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing subs stops a query that is still running, then the loaded cursor is closed,
        // also when it was not yet delivered.
        subs.dispose()
        faceDisposable?.dispose()
        loaded?.close()
    }
}
