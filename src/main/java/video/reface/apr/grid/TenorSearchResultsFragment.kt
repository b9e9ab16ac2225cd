/*
 * Shows search results for a search term passed in the fragment arguments, loaded through a
 * TagViewModel. On attach it creates the view model and requires the host context to implement
 * Listener, which the back button calls. Once the view exists, two argument strings go into the
 * view model and the fragment observes its gif results. Each result state toggles the spinners and
 * the empty-results view, and each successful page is handed to the inherited adapter. Scrolling
 * to the bottom of a list that can scroll shows the bottom spinner and asks the view model for the
 * next page.
 */
package video.reface.apr.grid

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.search.TagViewModel
import video.reface.apr.util.LiveResult

class TenorSearchResultsFragment : TenorGifGridFragment() {

    private lateinit var model: TagViewModel
    private lateinit var resultsTag: String

    override val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.videosByTag)

    /**
     * True only when the content is taller than the view. A list shorter than the screen therefore
     * never triggers paging in the scroll listener below.
     */
    fun isRecyclerScrollable(recyclerView: RecyclerView): Boolean {
        return recyclerView.computeVerticalScrollRange() > recyclerView.height
    }

    interface Listener {
        fun onBackButtonClicked()
    }

    private lateinit var resultsFragmentListener: Listener
    /**
     * The view model is scoped to this fragment. A host without Listener fails here with
     * ClassCastException, so the back button always has a callback to call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        model = ViewModelProvider(this)[TagViewModel::class.java]
        if (context is Listener) {
            resultsFragmentListener = context
        } else {
            throw ClassCastException("$context should implement ${Listener::class.java.name}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_search_results, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val backButton = requireView().findViewById<FloatingActionButton>(R.id.buttonBack)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resultsFragmentListener.onBackButtonClicked()
            }
        })
        // A missing bundle or key gives an empty string. This value is both the shown title and
        // the view model's tenorTagName.
        resultsTag = arguments?.getString("TRENDING_SEARCH_NAME", "") ?: ""
        model.tenorTagName = resultsTag
        val tagName = arguments?.getString("TAG_NAME", "") ?: ""
        model.tagName = tagName
        requireView().findViewById<TextView>(R.id.tagName).setText(resultsTag)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // the requireView calls inside do not outlive it.
        model.tenorGifs.observe(viewLifecycleOwner, Observer { result ->
            if (result is LiveResult.Success) {
                requireView().findViewById<ProgressBar>(R.id.progressSpinner)
                    .setVisibility(View.GONE)
                requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner)
                    .setVisibility(View.GONE)
                val data = result.value

                // An empty page shows the no-results view, but a non-empty page does not hide it.
                // Only the Loading state hides it again.
                if (data.results.isEmpty()
                ) {
                    requireView().findViewById<LinearLayout>(R.id.noResults)
                        .setVisibility(View.VISIBLE)
                }
                // addData is handed each successful page in turn, so results from earlier pages
                // stay in the adapter.
                adapter.addData(data.results)
            } else if (result is LiveResult.Loading) {
                requireView().findViewById<ProgressBar>(R.id.progressSpinner)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.noResults).setVisibility(View.GONE)
            } else if (result is LiveResult.Failure) {
                requireView().findViewById<ProgressBar>(R.id.progressSpinner)
                    .setVisibility(View.GONE)
                requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner)
                    .setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.noResults).setVisibility(View.VISIBLE)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.videosByTag)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (isRecyclerScrollable(recyclerView)) {
                        // View.FOCUS_DOWN is a positive number, so this checks downward scrolling.
                        // It is false once the last item is fully visible.
                        if (!recyclerView.canScrollVertically(View.FOCUS_DOWN)) {
                            Log.d(TAG, "Scroll end reached. Loading next page.")
                            requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner)
                                .setVisibility(View.VISIBLE)
                            model.loadNextPage()
                        }
                    }
                }
            })
    }

    companion object {
        val TAG: String = TenorSearchResultsFragment::class.java.simpleName
    }
}
