/*
 * Uploads a captured bitmap to the reface service, then keeps the first detected face and the
 * image size the server reports, and publishes the image info through imageInfo. saveFace then
 * crops that face out of the local bitmap, stores the crop through faceStorage, saves a data.Face
 * row and publishes it through face. createFace must have succeeded before saveFace is called,
 * because saveFace reads faceData, bitmap and serverImageSize with non-null assertions. Both
 * results are posted as LiveResult Success or Failure, which allows them to come from background
 * threads.
 */
package video.reface.apr.newimage

import android.app.Application
import android.graphics.Bitmap
import android.util.Size
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.min
import video.reface.apr.refaceApp
import video.reface.apr.reface.Face
import video.reface.apr.reface.ImageInfo
import video.reface.apr.reface.RefaceException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.neverDispose
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.sentryError

class NewImageViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = NewImageViewModel::class.java.simpleName
    }

    val imageInfo = MutableLiveData<LiveResult<ImageInfo>>()
    val face = MutableLiveData<LiveResult<video.reface.apr.data.Face>>()

    /**
     * Never reset here, so only the first createFace call on this view model starts an upload.
     */
    private var requestDisposable: Disposable? = null

    /**
     * Filled by createFace and read by saveFace; this Face is the server model, not the stored
     * data.Face.
     */
    private var faceData: Face? = null
    private var bitmap: Bitmap? = null
    private var serverImageSize: Size? = null


    fun createFace(bitmap: Bitmap) {
        if (requestDisposable != null) return
        this.bitmap = bitmap
        requestDisposable = refaceApp().reface.addImage(bitmap)
            .subscribe({ image ->
                serverImageSize = Size(image.width, image.height)
                // Only the first face in the map is kept.
                faceData = image.faces.values.first()
                imageInfo.postValue(LiveResult.Success(image))
            }, { e ->
                when(e){
                    is RefaceException, is TimeoutException, is UnknownHostException -> {
                        breadcrumb(javaClass.simpleName, "cannot upload image: $e")
                    }
                    else -> {
                        sentryError(javaClass.simpleName, "cannot upload image", e)
                    }
                }
                imageInfo.postValue(LiveResult.Failure(e))
            })
    }

    override fun onCleared() {
        super.onCleared()
        requestDisposable?.dispose()
    }

    fun saveFace() {
        val faceData = faceData!!
        // defer runs the crop, the file write and the database save on the io scheduler at
        // subscription time, not on the caller's thread.
        Single.defer {
            val serverImageSize = serverImageSize
            val bitmap = bitmap!!
            // k maps server coordinates to local pixels: a 1080-wide bitmap with a 540-wide server
            // image gives k = 2.
            val k = bitmap.width / serverImageSize!!.width.toFloat()

            // scale the server-side bounding box to the local bitmap and crop a centered square
            val bbox = faceData.bbox.map { it.map { it * k }.map { it.toInt() } }
            // bbox[0] is the top-left corner and bbox[1] the bottom-right, as x then y. For
            // example, [[100,50],[300,350]] gives a width of 200 and a height of 300, so minWidth
            // = 200, i = 100 + 0/2 = 100 and j = 50 + 100/2 = 100, which crops 200x200 at
            // (100,100).
            val minWidth = min(bbox[1][0] - bbox[0][0], bbox[1][1] - bbox[0][1])
            val i: Int = bbox[0][0] + (bbox[1][0] - bbox[0][0] - minWidth) / 2
            val j: Int = bbox[0][1] + (bbox[1][1] - bbox[0][1] - minWidth) / 2
            val croppedFaceBitmap = Bitmap.createBitmap(bitmap, i, j, minWidth, minWidth)
            val cropFileUri = refaceApp().faceStorage.add(faceData.id, croppedFaceBitmap)
            // The crop is recycled only after faceStorage.add has returned with its URI.
            croppedFaceBitmap.recycle()
            val facesDb = video.reface.apr.data.Face(
                id = faceData.id,
                versions = faceData.face_versions,
                parentFaceId = faceData.parrent_id,
                imageUrl = cropFileUri.toString(),
                createdAt = System.currentTimeMillis()
            )
            // Turns the save Completable into a Single that emits the saved row.
            refaceApp().db.faceDao().save(facesDb).toSingleDefault(facesDb)
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ facesDb ->
                face.postValue(LiveResult.Success(facesDb))
            }, { e ->
                sentryError(javaClass.simpleName, "error saving face", e)
                face.postValue(LiveResult.Failure(e))
            })
            .neverDispose()
    }
}
