/*
 * Callback the grid's host implements to receive gif clicks.
 */
package video.reface.apr.grid

import android.view.View
import video.reface.apr.data.Gif

interface GifListener {
    fun onGifClick(view: View, gif: Gif)
}
