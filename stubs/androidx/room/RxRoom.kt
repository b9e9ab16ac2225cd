// Stand-in for RxRoom of androidx.room:room-rxjava2, because the registry serves room-rxjava2 only
// at 2.0.0 (which lacks createObservable(db, inTransaction, tables, callable), called by
// data/StarDao_Impl.java and data/FaceDao_Impl.java) and at 2.8.x (built for Room 2.8), not at the
// 2.2.5 of room-runtime. Only that one call is kept.
package androidx.room

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

object RxRoom {

    /**
     * Runs callable on Room's executor when subscribed and again after every change to one of
     * tableNames, emitting each result; a null result is skipped.
     */
    @JvmStatic
    fun <T> createObservable(
        database: RoomDatabase,
        inTransaction: Boolean,
        tableNames: Array<String>,
        callable: Callable<T>
    ): Observable<T> {
        val scheduler = Schedulers.from(if (inTransaction) database.transactionExecutor else database.queryExecutor)
        val changes = Observable.create<Unit> { emitter ->
            val observer = object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: Set<String>) = emitter.onNext(Unit)
            }
            database.invalidationTracker.addObserver(observer)
            emitter.setCancellable { database.invalidationTracker.removeObserver(observer) }
            emitter.onNext(Unit)
        }
        return changes.subscribeOn(scheduler).unsubscribeOn(scheduler).observeOn(scheduler)
            .concatMapMaybe { Maybe.fromCallable(callable) }
    }
}
