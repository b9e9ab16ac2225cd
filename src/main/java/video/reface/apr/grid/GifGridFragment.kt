/*
 * Shows gifs in a two-column vertical staggered RecyclerView grid and keeps their animations in
 * step with the fragment's lifecycle. Clicks reported through GifViewHolder.Listener are passed on
 * to a GifListener resolved in onAttach, which is the parent fragment if there is one and the host
 * context otherwise. An animatable from a finished load starts only while the fragment is resumed,
 * and onPause and onResume stop and restart those of every child currently laid out. adapter is
 * lateinit, so it is usable only after onViewCreated has run.
 */
package video.reface.apr.grid

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import video.reface.apr.data.Gif
import video.reface.apr.util.dpToPx

open class GifGridFragment : Fragment(), GifViewHolder.Listener {

    /**
     * Assumes the root view is the RecyclerView built in onCreateView; a subclass with its own
     * layout must override this.
     */
    protected open val recyclerView: RecyclerView
    get() = view as RecyclerView
    lateinit var adapter: GifAdapter
        private set
    protected lateinit var listener: GifListener

    override fun onAnimatableSet(animatable: Animatable) {
        // An image that finishes loading while the fragment is paused stays stopped until onResume
        // starts it.
        if (isResumed) {
            animatable.start()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence: if one exists but does not implement GifListener,
        // this throws even when the activity does implement it.
        listener = if (parentFragment != null) {
            parentFragment as? GifListener
                    ?: throw ClassCastException("$parentFragment should implement ${GifListener::class.java.name}")
        } else {
            context as? GifListener
                    ?: throw ClassCastException("$context should implement ${GifListener::class.java.name}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = RecyclerView(context!!)
        // Keeps up to four scrolled-off item views bound, so scrolling back to them needs no
        // rebind.
        view.setItemViewCacheSize(4)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onGifClick(view: View, gif: Gif) {
        listener.onGifClick(view, gif)
    }

    override fun onPause() {
        super.onPause()
        // Only attached children are visited, and the cast throws if any of them is not a
        // SimpleDraweeView.
        recyclerView.children.forEach {
            (it as SimpleDraweeView).controller?.animatable?.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        recyclerView.children.forEach {
            (it as SimpleDraweeView).controller?.animatable?.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = GifAdapter(this)
        this.adapter = adapter
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        // Two spans, matching the spanCount given to the spacing decoration below.
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                spanCount = 2,
                spacing = dpToPx(context!!, 8)
            )
        )
    }

    companion object {
        private val TAG = GifGridFragment::class.java.simpleName
    }
}
