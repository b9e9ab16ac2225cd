/*
 * Chooses a camera size from a supported list. It first searches sizes whose width/height ratio is
 * within 0.1 of the requested one, and otherwise searches all sizes.
 */
package video.reface.apr.newimage

import android.util.Size

/**
 * Picks the largest height that fits the limit on both sides; an empty list, or no size within the
 * limit, makes the final !! throw.
 */
fun getLargestPictureSize(sizes: List<Size>, w : Int, h : Int, limit : Int): Size {
    val ratio = w.toDouble() / h
    var pictureSize: Size? = null
    var maxHeight = 0
    val limitedSizes = sizes.filter { it.width <= limit && it.height <= limit }
    limitedSizes.forEach { size ->
        val currentRatio = size.width.toDouble() / size.height
        if (Math.abs(currentRatio - ratio) <= 0.1) {
            if (size.height > maxHeight) {
                pictureSize = size
                maxHeight = size.height
            }
        }
    }
    if (pictureSize == null) {
        // no matches for ratio, return max size within the limit
        maxHeight = 0
        limitedSizes.forEach { size ->
            if (size.height > maxHeight) {
                pictureSize = size
                maxHeight = size.height
            }
        }
    }
    return pictureSize!!
}

/**
 * Picks the height closest to h. For 1920x1080, 1280x720 and 640x480 with 1280x720 requested,
 * 640x480 fails the ratio test and 1280x720 wins with delta 0. Ties keep the earlier size, and an
 * empty list makes the final !! throw.
 */
fun getNearestPictureSize(sizes: List<Size>, w : Int, h : Int): Size {
    val ratio = w.toDouble() / h
    var pictureSize: Size? = null
    var deltaHeight = Integer.MAX_VALUE
    sizes.forEach { size ->
        val currentRatio = size.width.toDouble() / size.height
        if (Math.abs(currentRatio - ratio) <= 0.1) {
            if (Math.abs(size.height - h) < deltaHeight) {
                pictureSize = size
                deltaHeight = Math.abs(size.height - h)
            }
        }
    }
    if (pictureSize == null) {
        // no matches for ratio, find nearest
        deltaHeight = Integer.MAX_VALUE
        sizes.forEach { size ->
            if (Math.abs(size.height - h) < deltaHeight) {
                pictureSize = size
                deltaHeight = Math.abs(size.height - h)
            }
        }
    }
    return pictureSize!!
}
