/*
 * Declares Rx operations that save and delete Star records, and streams that emit lists of Gif or
 * a Boolean.
 */
package video.reface.apr.data

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Implemented by StarDao_Impl.
 */
interface StarDao {
    fun save(star: Star): Completable
    fun delete(id: Long): Completable
    fun deleteAll(): Completable
    fun watch(starId: Long): Observable<List<Gif>>
    fun watchAll(): Observable<List<Gif>>
    fun watchAny(): Observable<Boolean>
}
