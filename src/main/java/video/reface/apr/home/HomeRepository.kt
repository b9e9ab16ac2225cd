/*
 * Loads the home module list for a country and publishes its state through the modules subject as
 * Loading, then Success or Failure. Unknown modules are dropped, and each category module becomes
 * a paged module that is handed to categoryRepository before the list is published. Callers start
 * a load with update(). Overlapping calls share the request while it is in flight.
 */
package video.reface.apr.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import video.reface.apr.home.category.CategoryRepository
import video.reface.apr.home.category.HomeModuleCategoryPaged
import video.reface.apr.home.category.HomeModuleCategoryPagedContent
import video.reface.apr.reface.HomeModule
import video.reface.apr.reface.HomeModuleCategory
import video.reface.apr.reface.HomeModuleUnknown
import video.reface.apr.reface.Reface
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb

class HomeRepository(
    private val reface: Reface,
    private val categoryRepository: CategoryRepository,
    private val country: String?
) {
    /**
     * Holds the latest state, so a late subscriber receives it at once.
     */
    val modules: BehaviorSubject<LiveResult<List<HomeModule<*>>>> =
        BehaviorSubject.create<LiveResult<List<HomeModule<*>>>>()

    private val update = reface.index(country)
        .doOnSubscribe {
            modules.onNext(LiveResult.Loading())
        }
        .doOnSuccess {
            breadcrumb(javaClass.simpleName, "loaded home modules ${it.size}")
        }
        .map { modules ->
            modules.filter { it !is HomeModuleUnknown }
        }
        .doOnSuccess { modules ->
            // category modules become paged ones starting at page 1
            val newModules = modules.map {
                // For example, page_count 5 gives pageCount 5 with pagesLoaded 1.
                if (it is HomeModuleCategory) {
                    HomeModuleCategoryPaged(
                        type = it.type,
                        id = it.id,
                        content = with(it.content) {
                            HomeModuleCategoryPagedContent(
                                id = id, title = title,
                                pageCount = page_count,
                                pagesLoaded = 1,
                                gifs = gifs
                            )
                        }
                    )
                } else it
            }
            newModules
                .filterIsInstance<HomeModuleCategoryPaged>()
                .forEach {
                    categoryRepository.update(it)
                }
            // The this prefix is needed because the lambda parameter modules shadows the field.
            this.modules.onNext(LiveResult.Success(newModules))
        }
        .doOnError { error -> modules.onNext(LiveResult.Failure(error)) }
        .toObservable()
        .onErrorResumeNext(Observable.empty())
        .replay(1)
        .refCount()

    fun update() {
        update.subscribe()
    }

    companion object {
        private val TAG = HomeRepository::class.java.simpleName
    }
}
