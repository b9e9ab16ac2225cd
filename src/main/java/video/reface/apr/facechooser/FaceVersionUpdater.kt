/*
 * Reconciles stored faces with versions fetched from reface: it loads the faces on the io
 * scheduler and requests versions for every id except "Original". It then reloads the faces and
 * saves a copy of each one whose stored versions differ from the fetched set. An error ends the
 * chain and only logs a breadcrumb.
 */
package video.reface.apr.facechooser

import android.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import video.reface.apr.data.FaceDao
import video.reface.apr.reface.Reface
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.neverDispose

object FaceVersionUpdater {

    private val TAG = FaceVersionUpdater::class.java.simpleName

    /**
     * Compares as sets, so order and duplicates are ignored: [a, a, b] and [b, a] count as equal.
     */
    fun sameSets(list1: List<String>, list2: List<String>) =
        list1.containsAll(list2) && list2.containsAll(list1)

    fun update(dao: FaceDao, reface: Reface) {
        Log.d(TAG, "updating faces versions")
        dao.loadAll()
            .subscribeOn(Schedulers.io())
            .flatMap { reface.faceVersions(it.map { face -> face.id }.filter { id -> id != "Original" }) }
            .flatMapCompletable { versions ->
                dao.loadAll().subscribeOn(Schedulers.io()).toObservable()
                    .flatMap { Observable.fromIterable(it) }
                    .filter { versions.containsKey(it.id) }
                    .filter { !sameSets(it.versions, versions[it.id]!!) }
                    .flatMapCompletable {
                        dao.save(it.copy(versions = versions[it.id]!!))
                    }
            }
            .subscribe({ breadcrumb(TAG, "faces versions updated") }, {
                breadcrumb(TAG, "cannot update faces versions $it")
            }).neverDispose()
    }
}
