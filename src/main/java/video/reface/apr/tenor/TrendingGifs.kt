package video.reface.apr.tenor

/**
 * One page of Tenor results; next is the cursor to pass as pos for the following page.
 */
data class TrendingGifs(
    val results: List<TenorGif>,
    val next: String
)
