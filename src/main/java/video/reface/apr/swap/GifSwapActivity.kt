/*
 * The gif is read in onCreate, so subclasses can use it after super.onCreate; starting without the
 * extra fails there with a NullPointerException.
 */
package video.reface.apr.swap

import android.os.Bundle
import video.reface.apr.BaseActivity
import video.reface.apr.data.Gif

/**
 * Base of the screens that work on one catalogue gif, handed in the "video.reface.apr.GIF" extra.
 */
open class GifSwapActivity : BaseActivity() {

    protected lateinit var gif: Gif

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gif = intent.getParcelableExtra<Gif>(GIF)!!
    }

    companion object {
        const val GIF = "video.reface.apr.GIF"
    }
}
