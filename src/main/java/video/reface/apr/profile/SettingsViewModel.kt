/*
 * Backs the settings screen by reporting the billing purchase flag and erasing the user's local
 * and remote data on request. Erasing runs as one chain: the face table, stored faces, the star
 * and gif tables, the removeUserData call, then the videos directory. The outcome is posted to
 * erased as a one-shot Event.
 */
package video.reface.apr.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers
import video.reface.apr.refaceApp
import video.reface.apr.util.Event
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.neverDispose
import video.reface.apr.util.sentryError
import video.reface.apr.util.videoDir

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    val erased = MutableLiveData<Event<Boolean>>()

    val purchased by lazy { purchased() }

    private fun purchased(): LiveData<Boolean> {
        // BUFFER keeps purchase values that the LiveData has not yet requested instead of dropping
        // them.
        return LiveDataReactiveStreams.fromPublisher(
                refaceApp().billing.broPurchasedRx.toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    fun eraseData() {
        // selectedFaceId is cleared before deletion starts and set to "Original" only after the
        // face table is emptied.
        refaceApp().prefs.selectedFaceId = ""
        val disposable = refaceApp().db.faceDao().deleteAll()
                .subscribeOn(Schedulers.io())
                .doOnComplete { refaceApp().prefs.selectedFaceId = "Original" }
                .doOnComplete { refaceApp().faceStorage.deleteAll() }
                .doOnComplete { breadcrumb(javaClass.simpleName, "faces db cleaned") }
                .andThen(refaceApp().db.starDao().deleteAll())
                .andThen(refaceApp().db.gifDao().deleteAll())
                .doOnComplete { breadcrumb(javaClass.simpleName, "favorites db cleaned") }
                .andThen(refaceApp().reface.removeUserData())
                .doOnComplete { breadcrumb(javaClass.simpleName, "erase user data request succeeded") }
                .doOnComplete {
                    // Throwing here sends a failed directory delete to the error path, so erased
                    // receives false.
                    if (!refaceApp().videoDir().deleteRecursively()) throw Exception("cannot cleanup videos dir")
                    breadcrumb(javaClass.simpleName, "videos dir cleaned")
                }
                .subscribe({
                    breadcrumb(javaClass.simpleName, "personal data erased")
                    erased.postValue(Event(true))
                }, {
                    sentryError(javaClass.simpleName, "cannot erase personal data", it)
                    erased.postValue(Event(false))
                })
        disposable.neverDispose()
    }

    companion object {
        private val TAG = SettingsViewModel::class.java.simpleName
    }

}
