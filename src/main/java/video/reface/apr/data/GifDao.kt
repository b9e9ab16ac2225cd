/*
 * Declares Rx operations that store one Gif and empty the Gif table.
 */
package video.reface.apr.data

import io.reactivex.Completable

/**
 * Implemented by GifDao_Impl.
 */
interface GifDao {
    fun save(gif: Gif): Completable
    fun deleteAll(): Completable
}
