/*
 * Host callbacks for a tapped GIF and a tapped Tenor tag.
 */
package video.reface.apr.grid

import android.view.View
import video.reface.apr.tenor.TenorGif

interface TenorGifListener {
    fun onGifClick(view: View, gif: TenorGif)
    fun onTenorTagClick(tag: String)
}
