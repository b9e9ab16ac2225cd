/*
 * View model for the face chooser that exposes the selected face id paired with the list of stored
 * faces as LiveData. The stream is built on the first read of faces and is held in subs until the
 * view model is cleared.
 */
package video.reface.apr.facechooser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import video.reface.apr.data.Face
import video.reface.apr.refaceApp
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

/**
 * File-private log tag, named after the view model class.
 */
private val TAG = FaceChooserViewModel::class.java.simpleName

class FaceChooserViewModel(application: Application) : AndroidViewModel(application) {

    private val subs = CompositeDisposable()

    /**
     * The selected face id with every stored face, emitted again when either changes.
     */
    val faces: LiveData<Pair<String, List<Face>>> by lazy { watchFaces() }

    /**
     * startWith adds a selected_face_id change so the current id goes out at once, and changes to
     * other prefs keys are filtered out. combineLatest emits only after both sources have emitted,
     * then again on every change of either. postValue is used because the faces query is
     * subscribed on the io scheduler, off the main thread.
     */
    private fun watchFaces(): LiveData<Pair<String, List<Face>>> {
        val data = MutableLiveData<Pair<String, List<Face>>>()
        val chosenId = refaceApp().prefs.changes()
            .startWith("selected_face_id")
            .filter { it == "selected_face_id" }
            .map { refaceApp().prefs.selectedFaceId }
        Observables.combineLatest(
            chosenId,
            refaceApp().db.faceDao().watchAll().subscribeOn(Schedulers.io())
        )
            .subscribe(data::postValue) {
                // An error ends the stream: it is reported and faces keeps its last value.
                sentryError(javaClass.simpleName, "cannot load faces db", it)
            }
            .disposedBy(subs)
        return data
    }

    override fun onCleared() {
        super.onCleared()
        subs.clear()
    }
}
