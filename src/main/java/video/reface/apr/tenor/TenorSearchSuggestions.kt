package video.reface.apr.tenor

/**
 * Search terms suggested for a query.
 */
data class TenorSearchSuggestions(
    val results: List<String>
)
