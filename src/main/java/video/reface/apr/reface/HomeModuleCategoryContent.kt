/*
 * Category payload: its id, title, page_count and a list of gifs.
 */
package video.reface.apr.reface

import video.reface.apr.data.Gif

data class HomeModuleCategoryContent(
    val id: Long,
    val title: String,
    val page_count: Int,
    val gifs: List<Gif>
)
