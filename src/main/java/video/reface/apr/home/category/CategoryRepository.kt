/*
 * Keeps one LiveData per category id that holds the category's paged gif module, and fetches
 * further pages on request. update must register a category before get, getCurrent or loadNextPage
 * is used for it, because those throw for unknown ids. loadNextPage requests page pagesLoaded + 1,
 * merges the result into the stored module and posts it, so watchers such as CategoryModuleUI
 * receive the longer list.
 */
package video.reface.apr.home.category

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import video.reface.apr.reface.Reface
import video.reface.apr.reface.RefaceException
import video.reface.apr.util.HttpException
import video.reface.apr.util.neverDispose
import video.reface.apr.util.sentryError

class CategoryRepository constructor(
    internal val reface: Reface
) {

    companion object {
        internal val TAG = CategoryRepository::class.java.simpleName
    }

    internal val categories = ConcurrentHashMap<Long, MutableLiveData<HomeModuleCategoryPaged>>()
    /**
     * This is a per-id flag that is set when a page request starts and reset after the stream
     * terminates. It is a plain map, read and written from the main thread.
     */
    internal val loading = hashMapOf<Long, Boolean>()

    internal fun getCurrent(id: Long) = get(id).value
        ?: error("category $id value is not preloaded")

    fun get(id: Long): LiveData<HomeModuleCategoryPaged> {
        return categories[id] ?: error("category $id is not preloaded")
    }

    fun loadNextPage(id: Long) {
        // Deferred so that the loading check and the page number are read on the main thread when
        // the stream is subscribed.
        Observable.defer {
            if (loading[id] != true) {
                loading[id] = true

                Log.d(TAG, "loading category module $id page ${getCurrent(id).content.pagesLoaded + 1}")

                reface.indexCategoryPage(id, getCurrent(id).content.pagesLoaded + 1)
                    .retryWhen(
                        RetryWhen
                            .retryIf { error ->
                                when {
                                    // Client errors such as 404 stop the retries and reach the
                                    // error handler. Other failures, except a RefaceException, are
                                    // retried after one second.
                                    error is HttpException && error.code in 400..499 -> false
                                    else -> true
                                }
                            }
                            .failWhenInstanceOf(RefaceException::class.java)
                            .delay(1, TimeUnit.SECONDS)
                            .build()
                    ).toObservable()
            } else {
                Observable.empty()
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnNext { gifs ->
                val module = getCurrent(id)

                Log.d(TAG, "loaded category module $id page ${module.content.pagesLoaded + 1} gifs ${gifs.size}")

                val content = module.content
                // pagesLoaded 2 becomes 3. The set union keeps the existing gifs in their order
                // and appends only the fetched gifs not already present, so a refetched page adds
                // no duplicates.
                val content2 = content.copy(
                    pagesLoaded = content.pagesLoaded + 1,
                    gifs = (content.gifs union gifs).toList()
                )

                categories[id]!!.postValue(HomeModuleCategoryPaged(module.type, module.id, content2))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { loading[id] = false }
            .subscribe(
                { },
                { error ->
                    sentryError(javaClass.simpleName, "cannot load category $id page", error)
                    // The unchanged module goes out again, so its watchers may ask for the page anew.
                    categories[id]!!.postValue(getCurrent(id))
                }
            )
            .neverDispose()
    }

    fun update(module: HomeModuleCategoryPaged) {
        if (!categories.containsKey(module.id)) {
            // Creates the holder once per id. Later updates reuse it, so existing observers keep
            // receiving values.
            categories.putIfAbsent(module.id, MutableLiveData())
        }
        categories[module.id]!!.postValue(module)
    }
}
