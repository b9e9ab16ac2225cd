/*
 * Shows the GIFs of one tag, named by the TAG_NAME argument, in a two-column staggered grid and
 * passes taps to a GifListener. The tag name goes into TagViewModel in onCreate, and the grid is
 * built from its gifs LiveData once a Success arrives. Taps go from GifAdapter to this fragment,
 * then to the listener chosen in onAttach.
 */
package video.reface.apr.search

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import video.reface.apr.data.Gif
import video.reface.apr.grid.GifAdapter
import video.reface.apr.grid.GifListener
import video.reface.apr.grid.GifViewHolder
import video.reface.apr.grid.SpacingItemDecoration
import video.reface.apr.util.LiveResult
import video.reface.apr.util.dpToPx

class TagGifsFragment : Fragment(), GifViewHolder.Listener {

    private lateinit var model: TagViewModel
    
    companion object {
        var TAG_NAME = "tagname"
    }

    private lateinit var listener: GifListener

    /**
     * Valid only while the view exists, because onCreateView returns a bare RecyclerView as the
     * root.
     */
    private val recyclerView: RecyclerView get() = view as RecyclerView

    override fun onAnimatableSet(animatable: Animatable) {
        // GIFs bound while the fragment is not resumed stay still.
        if (isResumed) {
            animatable.start()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = when {
            // A nested fragment reports to its parent and a top-level one to its activity; either
            // must implement GifListener, or attaching fails with ClassCastException.
            parentFragment != null -> parentFragment as? GifListener
                ?: throw ClassCastException("$parentFragment should implement ${GifListener::class.java.name}")
            else -> context as? GifListener
                ?: throw ClassCastException("$context should implement ${GifListener::class.java.name}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(TagViewModel::class.java)
        // Without arguments the name is empty; with arguments but no TAG_NAME key, it falls back
        // to "tag".
        val name = arguments?.getString(TAG_NAME, "tag") ?: ""
        model.tagName = name
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(context!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onGifClick(view: View, gif: Gif) {
        listener.onGifClick(view, gif)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = GifAdapter(this)
        
        model.gifs.observe(viewLifecycleOwner) {
            when (it) {
                is LiveResult.Success -> {
                    adapter.setGifs(it.value)
                    // The adapter and layout are attached only on Success, so until then the list
                    // has no adapter and shows nothing; the spacing is 8 dp converted to pixels.
                    recyclerView.adapter = adapter
                    recyclerView.setHasFixedSize(true)
                    recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                    recyclerView.addItemDecoration(SpacingItemDecoration(2, dpToPx(context!!, 8)))
                }

                is LiveResult.Failure -> {
                }
            }
        }
    }
}
