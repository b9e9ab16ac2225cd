/*
 * The Rx contract for stored faces: nothing runs until subscription, watchAll emits again after
 * each change to the table, and writes complete once they are done.
 */
package video.reface.apr.data

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Implemented by FaceDao_Impl. Lists come newest first, so "Original" (created at Long.MAX_VALUE)
 * leads.
 */
interface FaceDao {
    fun save(face: Face): Completable
    fun load(id: String): Maybe<Face>
    fun loadAll(): Single<List<Face>>
    fun watchAll(): Observable<List<Face>>
    fun delete(id: String): Completable
    /** Deletes every face but the built-in "Original". */
    fun deleteAll(): Completable
}
