/*
 * Supplies the face list for the edit screen and deletes faces on a background thread. faces wraps
 * the database watch stream as LiveData and keeps the saved selected face id pointing at an
 * existing face. Load errors are reported and turned into an empty list. Each delete removes the
 * database row first and removes stored face data only on success; failures are reported and
 * swallowed.
 */
package video.reface.apr.profile

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveDataReactiveStreams
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers
import video.reface.apr.refaceApp
import video.reface.apr.util.sentryError

private val TAG = EditFacesViewModel::class.java.simpleName

class EditFacesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Because of lazy, the stream is built once per view model, so observers that get the same
     * view model share one LiveData.
     */
    val faces by lazy { watchFaces() }

    @SuppressLint("CheckResult")
    private fun watchFaces() = LiveDataReactiveStreams.fromPublisher(
        refaceApp().db.faceDao().watchAll()
            .subscribeOn(Schedulers.io())
            .doOnError { sentryError(
                javaClass.simpleName,
                "cannot load faces db",
                it
            ) }
            .onErrorReturn { listOf() }
            .doOnNext {
                // Fall back to the first face when the selected one no longer exists
                val selectedFaceId = refaceApp().prefs.selectedFaceId
                // Example: faces [a, b] with selected id c resets it to a. An empty list,
                // including the one substituted after an error, resets it to an empty string.
                if (it.firstOrNull { face -> face.id == selectedFaceId } == null) {
                    refaceApp().prefs.selectedFaceId = it.firstOrNull()?.id ?: ""
                }
            }
            .toFlowable(BackpressureStrategy.LATEST)
    )

    /**
     * The returned Disposable is not kept, so nothing cancels the deletion if the screen closes.
     */
    @SuppressLint("CheckResult")
    fun delete(faceId: String) {
        refaceApp().db.faceDao().delete(faceId)
            .subscribeOn(Schedulers.io())
            .doOnComplete { refaceApp().faceStorage.delete(faceId) }
            .doOnError { sentryError(
                javaClass.simpleName,
                "cannot delete face $faceId",
                it
            ) }
            .onErrorComplete()
            .subscribe()
    }

    @SuppressLint("CheckResult")
    fun deleteAll() {
        refaceApp().db.faceDao().deleteAll()
            .subscribeOn(Schedulers.io())
            .doOnComplete { refaceApp().faceStorage.deleteAll() }
            .doOnError { sentryError(
                javaClass.simpleName,
                "cannot delete all faces",
                it
            ) }
            .onErrorComplete()
            .subscribe()
    }
}
