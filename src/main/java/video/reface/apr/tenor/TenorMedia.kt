package video.reface.apr.tenor

/**
 * The formats of one Tenor media entry, named as the payload keys.
 */
data class TenorMedia(
    val nanogif: TenorMediaFormat,
    val mp4: TenorMediaFormat
)
