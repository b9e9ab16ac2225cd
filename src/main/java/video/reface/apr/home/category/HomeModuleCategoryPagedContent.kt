/*
 * Holds a category's title, its total and loaded page counts, and its gifs.
 */
package video.reface.apr.home.category

import video.reface.apr.data.Gif

data class HomeModuleCategoryPagedContent(
    val id: Long,
    val title: String,
    val pageCount: Int,
    val pagesLoaded: Int,
    val gifs: List<Gif>
)
