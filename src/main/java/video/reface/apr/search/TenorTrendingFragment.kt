/*
 * Shows a paged grid of trending GIFs and asks the view model for another page whenever the list
 * is scrolled to its bottom. onCreate gets the view model. onViewCreated observes its tenorGifs
 * results, calls initOnce to load the first page, attaches the scroll listener that calls
 * loadNextPage, and passes search field focus on to the host. A Success result hides the
 * placeholder grid, shows the list and appends the page to the adapter inherited from
 * TenorGifGridFragment. Every result state hides the bottom spinner, which the scroll listener
 * shows while a page loads.
 */
package video.reface.apr.search

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.GridLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import video.reface.apr.R
import video.reface.apr.grid.TenorGifGridFragment
import video.reface.apr.util.LiveResult

class TenorTrendingFragment : TenorGifGridFragment() {

    companion object {
        private val TAG = TenorTrendingFragment::class.java.simpleName
    }

    private lateinit var model: TenorTrendingViewModel

    private var trendingGifsListener: Listener? = null

    /**
     * Looked up again on each access through requireView, so it only works while the fragment has
     * a view; outside that window requireView throws.
     */
    override val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.trendingGifs)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Listener, otherwise attaching throws ClassCastException, so a
        // wrongly set up host fails at attach time instead of on the first focus event.
        trendingGifsListener = when (context) {
            is Listener -> context
            else -> throw ClassCastException("$context should implement ${Listener::class.java.name}")
        }
    }

    interface Listener {
        fun onSearchFocused()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to this fragment, so the model and its paging position outlive
        // view recreation and configuration changes.
        model = ViewModelProvider(this).get(TenorTrendingViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_search_trending, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Using viewLifecycleOwner ties the observer to the current view, so each recreated view
        // registers exactly one observer and receives the last posted result.
        model.tenorGifs.observe(viewLifecycleOwner, {
            when (it) {
                is LiveResult.Loading -> {
                    view.findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility = View.GONE
                }
                is LiveResult.Success -> {
                    view.findViewById<GridLayout>(R.id.trendingGifsLoading).visibility = View.INVISIBLE
                    view.findViewById<RecyclerView>(R.id.trendingGifs).visibility = View.VISIBLE
                    view.findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility = View.GONE
                    // Appends instead of replacing, because each Success carries only the newest
                    // page.
                    adapter.addData(it.value.results)
                }
                is LiveResult.Failure -> {
                    view.findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility = View.GONE
                }
            }
        })

        // Only the first call on this model starts a load, so recreating the view does not request
        // the first page again.
        model.initOnce()

        view.findViewById<RecyclerView>(R.id.trendingGifs).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive direction asks about scrolling down, so this is false once the last
                // item is fully in view.
                if (!recyclerView.canScrollVertically(View.FOCUS_DOWN)) {
                    // Scroll end reached
                    Log.d(TAG, "Scroll end reached. Loading next page.")
                    view.findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility = View.VISIBLE
                    model.loadNextPage()
                }
            }
        })

        // The safe call skips the listener when the layout has no view with this id.
        view.findViewById<AutoCompleteTextView>(R.id.actv)?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                trendingGifsListener?.onSearchFocused()
            }
        }
    }
}
