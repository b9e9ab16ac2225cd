package video.reface.apr.tenor

/**
 * One Tenor result. Callers read the first media entry: its nanogif for the grid preview and its
 * mp4 for the upload.
 */
data class TenorGif(
    val id: String,
    val media: List<TenorMedia>
)
