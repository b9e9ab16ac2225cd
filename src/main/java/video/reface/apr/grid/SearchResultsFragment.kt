/*
 * Reuses the grid for a tag search screen. It inflates its own layout and points recyclerView at
 * the inner videosByTag list, so the superclass's onViewCreated sets up the adapter, the grid and
 * the spacing on that list. The tag is read from the arguments and given to a TagViewModel, and
 * the model's gifs LiveResult drives the spinner, the no-results panel and the adapter. The host
 * context must implement Listener, and also GifListener when there is no parent fragment, or
 * onAttach throws.
 */
package video.reface.apr.grid

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.R
import video.reface.apr.search.TagViewModel
import video.reface.apr.util.LiveResult

class SearchResultsFragment : GifGridFragment() {

    private lateinit var model: TagViewModel
    private lateinit var resultsTag: String
    private lateinit var resultsFragmentListener: Listener

    /**
     * requireView throws if this is read before the view exists or after it is destroyed.
     */
    override val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.videosByTag)

    interface Listener {
        fun onBackButtonClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unlike GifListener in the superclass, this is always taken from the context, even inside
        // a parent fragment.
        resultsFragmentListener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same model outlives view recreation and configuration
        // changes.
        model = ViewModelProvider(this).get(TagViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_results, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must come first, because super sets up adapter, which the observer below uses.
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments or a missing key both give an empty tag.
        resultsTag = arguments?.getString("TAG_NAME", "") ?: ""
        model.tagName = resultsTag
        view.findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            resultsFragmentListener.onBackButtonClicked()
        }
        view.findViewById<TextView>(R.id.tagName).text = resultsTag
        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // registered again with the next view.
        model.gifs.observe(viewLifecycleOwner, Observer { gifs ->
            when (gifs) {
                is LiveResult.Success -> {
                    view.findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
                    // An empty result shows the same no-results panel that a failure does.
                    adapter.setGifs(gifs.value)
                    // The no-results panel is hidden only in the Loading state; a non-empty
                    // Success leaves it as it was, and a Failure shows it.
                    if (gifs.value.isEmpty()) {
                        view.findViewById<LinearLayout>(R.id.noResults).visibility = View.VISIBLE
                    }
                }
                is LiveResult.Loading -> {
                    view.findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(R.id.noResults).visibility = View.GONE
                }
                is LiveResult.Failure -> {
                    view.findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.noResults).visibility = View.VISIBLE
                }
            }
        })
    }
}
