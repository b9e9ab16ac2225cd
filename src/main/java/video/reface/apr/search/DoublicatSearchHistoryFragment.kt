/*
 * Shows saved search-history tags as tappable rows and hands taps to the host. onAttach requires
 * the hosting context to implement SearchByTagFragment.Listener and throws if it does not.
 * onViewCreated then reads a JSON string array from app preferences, parses it with Gson and adds
 * one inflated row per tag to a LinearLayout.
 */
package video.reface.apr.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import video.reface.apr.R
import video.reface.apr.refaceApp

class DoublicatSearchHistoryFragment  : Fragment() {

    private var history: ArrayList<String> = arrayListOf()
    internal var listener: SearchByTagFragment.Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throwing here makes a host without the Listener fail at attach time, not later when a
        // tag is tapped.
        this.listener = if (context is SearchByTagFragment.Listener) {
            context

        } else {
            throw ClassCastException("$context should implement ${SearchByTagFragment.Listener::class.java.name}")

        }
    }

    private val gson: Gson =  Gson()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_history_doublicat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val historyJson = refaceApp().prefs.searchHistory
        val historyType = object : TypeToken<ArrayList<String>>() {}.type
        // Gson returns null for a null or empty JSON string, so the list then falls back to empty
        // and no rows are added.
        history = gson.fromJson<ArrayList<String>>(historyJson, historyType) ?: arrayListOf()

        // Reversed so the last stored tag is shown first.
        for (tag in history.reversed()) {
            val item = layoutInflater.inflate(R.layout.dropdown_item, null)
            val listItem = item.findViewById<TextView>(R.id.listItem)
            // Tapping a row hands its tag to the Listener captured in onAttach.
            item.setOnClickListener {
                listener?.onTagClicked(tag)

            }
            listItem.text = tag
            val recentTags = requireView().findViewById<LinearLayout>(R.id.recentTagsDoublicat)
            recentTags.addView(item)

        }
    }
}
