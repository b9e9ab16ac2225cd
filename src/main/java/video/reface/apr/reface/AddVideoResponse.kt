/*
 * Pairs a success flag with the resulting VideoInfo.
 */
package video.reface.apr.reface

data class AddVideoResponse(
    val success: Boolean,
    val videoInfo: VideoInfo
)
