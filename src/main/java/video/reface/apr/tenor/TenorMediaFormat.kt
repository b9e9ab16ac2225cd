package video.reface.apr.tenor

/**
 * dims holds width then height.
 */
data class TenorMediaFormat(
    val url: String,
    val dims: List<Int>
)
