package video.reface.apr.data

/**
 * Marks the Gif with the same id as a favourite, starred at time (ms).
 */
data class Star(val id: Long, val time: Long)
