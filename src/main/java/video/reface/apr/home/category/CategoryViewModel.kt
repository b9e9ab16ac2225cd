/*
 * Exposes one category's paged content to the UI as LiveData, and asks the app's category
 * repository to fetch that category's next page.
 */
package video.reface.apr.home.category

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import video.reface.apr.refaceApp

class CategoryViewModel(application: Application) : AndroidViewModel(application) {

    fun watchCategory(categoryId: Long): LiveData<HomeModuleCategoryPaged> =
        refaceApp().categoryRepo.get(categoryId)

    fun nextCategoryPage(categoryId: Long) {
        refaceApp().categoryRepo.loadNextPage(categoryId)
    }
}
