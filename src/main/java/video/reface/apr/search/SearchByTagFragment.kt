/*
 * Drives a tag search screen: one autocomplete field shared by two tabbed sources, TENOR and
 * DOUBLICAT. The selected tab sets `source`, which decides which suggestion list feeds the shared
 * adapter and where a chosen tag is sent: the TenorGifListener for TENOR, the Listener otherwise.
 * Tenor suggestions are requested from SearchViewModel as the user types, while doublicat tags
 * arrive as a list and are filtered locally. Chosen tags are appended to one of two history lists,
 * each stored as JSON in app prefs and reloaded when the view is created. Whether either history
 * has entries decides which placeholder views show while the field is empty.
 */
package video.reface.apr.search

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_search_tag.*
import java.lang.reflect.Type
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.grid.TenorGifListener
import video.reface.apr.util.LiveResult

class SearchByTagFragment : Fragment() {

    private lateinit var model: SearchViewModel

    /**
     * Mirrors the selected tab position and is compared with TENOR and DOUBLICAT in every handler.
     * It starts at TENOR, matching the pager's first page.
     */
    private var source = TENOR

    private var tenorGifListener: TenorGifListener? = null
    /**
     * Holds the latest Tenor suggestions, so switching back to the Tenor tab can refill the
     * adapter without a new request.
     */
    private var tenorSuggestions: List<String> = listOf()

    private var listener: Listener? = null
    /**
     * Both histories are replaced from prefs in onViewCreated. A tag picked twice is appended
     * twice.
     */
    private var history: ArrayList<String> = arrayListOf()
    private var tenorHistory: ArrayList<String> = arrayListOf()
    /**
     * One adapter instance serves both tabs, and setData swaps which list it filters.
     */
    private var adapter: FilterableArrayAdapter = FilterableArrayAdapter()
    private var doublicatTags: List<String> = listOf()
    private val gson = Gson()

    interface Listener {
        fun onBackButtonClicked()
        fun onTagClicked(tag: String)
    }

    private fun emptyHistoryBackground() {
        tryHF?.isGone = false
        recentTitle?.isGone = true
        recentTagsTenor?.isGone = true
        recentTagsDoublicat?.isGone = true
    }

    private fun hideRecentBackground() {
        tryHF?.isGone = true
        recentTitle?.isGone = true
        recentTagsTenor?.isGone = true
        recentTagsDoublicat?.isGone = true
    }

    // Re-applies the current query so the dropdown filters it again
    private fun showFilteredResults() {
        val query: Editable = autoCompleteTextView?.text!!
        if (query.isNotEmpty()) {
            hideRecentBackground()
            // Setting the same text again fires the TextWatcher and the adapter's filtering, and
            // for TENOR it also requests suggestions again. setSelection keeps the cursor after
            // the last character.
            autoCompleteTextView?.setText(query)
            autoCompleteTextView?.setSelection(query.length)
        }
    }


    private fun showRecentBackground() {
        tryHF?.isGone = true
        recentTitle?.isGone = false
        recentTagsTenor?.isGone = false
        recentTagsDoublicat?.isGone = false
    }

    private fun updateRecent(tagText: String) {
        // Uses the pager position, which the tab listener keeps equal to source, to pick which
        // history and which prefs key get the tag.
        if (viewPager.currentItem == TENOR) {
            tenorHistory.add(tagText)
            // The whole list is serialized on each add, so the stored value always holds the full
            // history.
            refaceApp().prefs.tenorSearchHistory = gson.toJson(tenorHistory)
        } else {
            history.add(tagText)
            refaceApp().prefs.searchHistory = gson.toJson(history)
        }
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement both TenorGifListener and Listener, otherwise attaching
        // throws ClassCastException.
        tenorGifListener =
            (context as? TenorGifListener)
                ?: throw ClassCastException("$context should implement ${TenorGifListener::class.java.name}")
        listener = context as? Listener ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_tag, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Coming back with text still in the field runs the filter again, so the dropdown
        // reappears.
        showFilteredResults()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            listener?.onBackButtonClicked()
        }

        autoCompleteTextView?.requestFocus()
        // The dropdown appears only from two characters on: "c" shows nothing, "ca" filters.
        autoCompleteTextView?.threshold = 2

        // Starts on the Tenor list, which stays empty until the model delivers suggestions.
        adapter.setData(activity as SearchActivity, tenorSuggestions)
        autoCompleteTextView?.setAdapter(adapter)

        val imm: InputMethodManager? = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT)

        val pagerAdapter = TabsPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter
        // Swipes select the matching tab, and tab taps move the pager, so tab and page stay in
        // step in both directions.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                source = tab.position
                viewPager.currentItem = source
                // Doublicat tags are filtered locally, so the typed text is applied again to
                // filter the new list at once. The Tenor list instead refreshes as the text
                // changes.
                if (source == DOUBLICAT) {
                    adapter.setData(activity as SearchActivity, doublicatTags)
                    adapter.notifyDataSetChanged()
                    showFilteredResults()
                } else {
                    adapter.setData(activity as SearchActivity, tenorSuggestions)
                    adapter.notifyDataSetChanged()
                }
                autoCompleteTextView?.setAdapter(adapter)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        val jsonTenor = refaceApp().prefs.tenorSearchHistory
        val json = refaceApp().prefs.searchHistory
        // A TypeToken is needed because the generic list type is erased at runtime. A missing
        // stored value makes fromJson return null, which falls back to an empty list.
        val type: Type = object : TypeToken<ArrayList<String>>() {}.type

        history = gson.fromJson(json, type) ?: arrayListOf()
        tenorHistory = gson.fromJson(jsonTenor, type) ?: arrayListOf()

        // The empty-history placeholder is shown only when both lists are empty.
        if (history.isEmpty() && tenorHistory.isEmpty()) {
            emptyHistoryBackground()
        }

        // Touching the recent list hides the keyboard. Returning false lets the scroll view still
        // handle the touch.
        recentSV?.setOnTouchListener { _, _ ->
            hideKeyboard(activity as SearchActivity)
            false
        }
        clearButton.setOnClickListener { autoCompleteTextView?.setText("") }
        model.tenorTagsSuggestion.observe(viewLifecycleOwner, Observer {
            // Only Success results replace the suggestions. Other LiveResult states leave the
            // previous list in place.
            if (it is LiveResult.Success) {
                tenorSuggestions = it.value
                adapter.setData(activity as SearchActivity, it.value)
                adapter.notifyDataSetChanged()
                autoCompleteTextView?.setAdapter(adapter)
            }

        })

        model.doublicatTagsList.observe(viewLifecycleOwner, Observer {
            doublicatTags = it
            // Tags arriving while their tab is open go to the dropdown at once.
            if (source == DOUBLICAT) {
                adapter.setData(activity as SearchActivity, doublicatTags)
                adapter.notifyDataSetChanged()
                showFilteredResults()
            }
        })

        autoCompleteTextView?.setOnItemClickListener { parent, _, position, _ ->
            val tagText = parent.getItemAtPosition(position).toString()
            // The tag is recorded in history before it is handed to the listener for the current
            // source.
            updateRecent(tagText)
            if (source == TENOR) {
                tenorGifListener?.onTenorTagClick(tagText)

            } else {
                listener?.onTagClicked(tagText)
            }
        }
        autoCompleteTextView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any text left in the field, typed or left after a deletion, counts as a query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrEmpty()) {
                    clearButton.visibility = View.VISIBLE
                    hideRecentBackground()
                    // For TENOR, every non-empty change asks the model for new suggestions for the
                    // current text.
                    if (source == TENOR) {
                        model.tenorTag = s.toString()
                        model.loadTenorSuggestions()
                    }
                } else {
                    clearButton.visibility = View.INVISIBLE
                    // With an empty field, the recent section shows if either history has entries,
                    // else the tryHF placeholder shows.
                    if (!history.isEmpty() || !tenorHistory.isEmpty())
                        showRecentBackground()
                    else
                        emptyHistoryBackground()
                }
            }
        })

        autoCompleteTextView?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {

                val tagText: String = autoCompleteTextView.text.toString()
                updateRecent(tagText)
                if (source == TENOR) {
                    tenorGifListener?.onTenorTagClick(tagText)
                } else {
                    listener?.onTagClicked(tagText)
                }
                true
            } else {
                false
            }
        }
    }

    companion object {
        /**
         * These values match the tab and pager positions, so tab.position can be stored straight
         * into source.
         */
        private const val TENOR = 0
        private const val DOUBLICAT = 1
        private const val DELAY: Long = 1000
        private val TAG = SearchByTagFragment::class.java.simpleName
    }
}
