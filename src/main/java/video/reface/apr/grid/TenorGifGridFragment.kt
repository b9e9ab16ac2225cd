/*
 * Shows Tenor GIFs in a two-column staggered grid whose root view is itself a RecyclerView, and
 * ties GIF animation to the fragment's resumed state. On attach it takes a TenorGifListener from
 * the parent fragment, or from the hosting context when there is no parent, and passes the clicks
 * that view holders report on to it. The adapter is created in onViewCreated with this fragment as
 * the holder listener, so it must not be read before that. Fresco reports each animation when it
 * is ready, and it is started only if the fragment is resumed; onPause stops and onResume restarts
 * those of the current children.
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
import video.reface.apr.tenor.TenorGif
import video.reface.apr.util.dpToPx

open class TenorGifGridFragment : Fragment(),
    TenorGifViewHolder.Listener {

    protected lateinit var listener: TenorGifListener

    /**
     * Subclasses may override this when their root view is not the list; the default cast relies
     * on onCreateView returning a RecyclerView.
     */
    protected open val recyclerView: RecyclerView
        get() = view as RecyclerView

    lateinit var adapter: TenorGifAdapter
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment takes priority, so if one exists but does not implement the interface,
        // attach fails even when the activity does.
        listener = when {
            parentFragment != null -> {
                parentFragment as? TenorGifListener
                    ?: throw ClassCastException(
                        "$parentFragment should implement ${TenorGifListener::class.java.name}"
                    )
            }

            else -> {
                context as? TenorGifListener
                    ?: throw ClassCastException(
                        "$context should implement ${TenorGifListener::class.java.name}"
                    )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return RecyclerView(context!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = TenorGifAdapter(this)

        with(recyclerView) {
            setAdapter(this@TenorGifGridFragment.adapter)
            setHasFixedSize(true)
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            addItemDecoration(SpacingItemDecoration(2, this@TenorGifGridFragment.context!!.dpToPx(8)))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAnimatableSet(animatable: Animatable) {
        if (isResumed) {
            animatable.start()
        }
    }

    override fun onGifClick(view: View, gif: TenorGif) {
        listener.onGifClick(view, gif)
    }

    override fun onPause() {
        super.onPause()
        // The cast requires every child to be a SimpleDraweeView; cells with no controller or no
        // loaded animation are skipped by the null checks.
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

    companion object {
        private val TAG = TenorGifGridFragment::class.java.simpleName
    }
}
