/*
 * Shows saved Tenor search terms as a tappable list and hands a tapped term to the hosting
 * activity. When the view is created, the history is read from app preferences as a JSON string
 * array. Each term becomes one inflated row added to the recentTagsTenor container.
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
import video.reface.apr.grid.TenorGifListener

class TenorSearchHistoryFragment : Fragment() {

    private var history = ArrayList<String>()
    private val gson = Gson()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement TenorGifListener; any other host fails on attach with
        // ClassCastException.
        if (context is TenorGifListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " should implement " + TenorGifListener::class.java.name)
        }
    }

    private var listener: TenorGifListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_history, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val jsonHistory = refaceApp().prefs.tenorSearchHistory
        val type = object : TypeToken<ArrayList<String>>() {}.type
        // Gson returns null for a null or empty JSON string, so missing history falls back to an
        // empty list and no rows are shown.
        history = gson.fromJson<ArrayList<String>>(jsonHistory, type) ?: arrayListOf()

        // Most recent searches first
        for (item in history.reversed()) {
            val itemView = layoutInflater.inflate(R.layout.dropdown_item, null)
            itemView.findViewById<TextView>(R.id.listItem).apply {
                text = item
            }
            itemView.setOnClickListener {
                // Forwards the row's term unchanged to the host.
                listener?.onTenorTagClick(item)
            }
            requireView().findViewById<LinearLayout>(R.id.recentTagsTenor).addView(itemView)
        }
    }
}
