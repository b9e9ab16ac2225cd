/*
 * Pairs paged category content with a module type and id as a HomeModule.
 */
package video.reface.apr.home.category

import video.reface.apr.reface.HomeModule

class HomeModuleCategoryPaged(
    type: String,
    id: Long,
    content: HomeModuleCategoryPagedContent
) : HomeModule<HomeModuleCategoryPagedContent>(
    type,
    id,
    content,
)
