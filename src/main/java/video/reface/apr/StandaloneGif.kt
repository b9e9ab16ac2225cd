package video.reface.apr

/**
 * A catalogue video and the person in it to swap, e.g. the onboarding screen's. Parsed by Gson from
 * a remote config JSON string, so property names must match the JSON keys.
 */
data class StandaloneGif(
    val videoId: String,
    val personId: String
)
