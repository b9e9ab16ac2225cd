/*
 * Backs a dropdown of string suggestions that is narrowed by typed text. setData must run first,
 * because it supplies the full list, the inflater and the highlight colour that getView needs. The
 * Filter copies matching entries into mDataFiltered, puts prefix matches ahead of the others and
 * stores the raw query in text. getView then renders each filtered entry with every occurrence of
 * that query tinted by highlight.
 */
package video.reface.apr.search

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.Normalizer
import java.util.Locale
import kotlin.properties.Delegates
import video.reface.apr.R

class FilterableArrayAdapter : BaseAdapter(), Filterable {

    private lateinit var mLayoutInflater: LayoutInflater
    /**
     * mData is the full list from setData. mDataFiltered is what getCount, getItem and getView
     * currently index into.
     */
    internal var mData: List<String> = listOf()
    internal var mDataFiltered: List<String> = listOf()
    /**
     * Collapses each whitespace run into a single space when the query is normalized.
     */
    internal val emptySpaces = "\\s+".toRegex()

    override fun getCount() = mDataFiltered.size

    /**
     * Set in setData. Reading it earlier throws IllegalStateException from the notNull delegate.
     */
    private var colorLightGreyBluish : Int by Delegates.notNull()

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()

                // A null or empty query restores the full list unchanged.
                if (constraint != null && constraint.isNotEmpty()) {
                    // Keeps the raw, untrimmed query for highlighting in getView.
                    text = constraint.toString()
                    // For example, "  Cat   Dog " becomes "cat dog".
                    val searchString = constraint
                        .toString()
                        .toLowerCase(Locale.getDefault())
                        .trim()
                        .replace(emptySpaces, " ")

                    val foundData = mData
                        .filter { str -> str.contains(searchString) }
                    val foundSortedData = foundData
                        .sortedWith(SearchComparator(searchString))

                    // count is the number of matches, and values holds the same matches reordered
                    // by SearchComparator.
                    results.count = foundData.size
                    results.values = foundSortedData.toList()

                } else {
                    results.count = mData.size
                    results.values = mData
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Both branches of performFiltering store a List<String> in values, which is what
                // this cast relies on.
                mDataFiltered = results?.values as List<String>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItem(position: Int) = mDataFiltered[position]

    override fun getItemId(position: Int) = position.toLong()


    /**
     * The last non-empty query seen by the filter, highlighted in every row.
     */
    internal var text = ""
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = mLayoutInflater.inflate(R.layout.search_filter_dropdown_item, null)

        view.findViewById<TextView>(R.id.autocomplete_tag).text =
            highlight(text, mDataFiltered[position])

        return view
    }

    /**
     * Matches case-insensitively on an NFD-normalized lowercase copy but sets spans on
     * originalText. For search "ca" and "Cat cab", spans cover 0..2 and 4..6, and the next indexOf
     * call from 6 returns -1.
     */
    fun highlight(search: String, originalText: String): CharSequence {
        var index: Int
        val nfdNormalizedString =
            Normalizer.normalize(originalText, Normalizer.Form.NFD)

        // ignore case
        val text = nfdNormalizedString.toLowerCase(Locale.ENGLISH)
        val lowerSearch = search.toLowerCase(Locale.ENGLISH)
        index = text.indexOf(lowerSearch)
        // An empty search matches everywhere and marks nothing.
        if (index >= 0 && search.isNotEmpty()) {
            val spannable: Spannable = SpannableString(originalText)
            while (index >= 0) {
                // NFD can split an accented letter into a base letter plus a mark, which makes the
                // searched copy longer, so its indices can pass originalText's length and are
                // clamped.
                val spanStart = index.coerceAtMost(originalText.length)
                val spanEnd = (index + search.length).coerceAtMost(originalText.length)
                spannable.setSpan(
                    ForegroundColorSpan(colorLightGreyBluish),
                    spanStart,
                    spanEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The search resumes at the end of the previous match in the searched text, so
                // highlighted ranges do not overlap and a span clamped above cannot repeat.
                index = text.indexOf(lowerSearch, index + lowerSearch.length)
            }
            return spannable
        } else {
            return originalText
        }
    }

    /**
     * Resets both lists to data and takes the inflater and highlight colour from context, which
     * getView and highlight need.
     */
    fun setData(context: Context, data: List<String>) {
        mData = data
        mDataFiltered = data
        mLayoutInflater = LayoutInflater.from(context)
        colorLightGreyBluish = ContextCompat.getColor(context, R.color.colorLightGreyBluish)
    }

    /**
     * Puts entries that start with the keyword ahead of the rest, with each group in natural
     * String order. With keyword "ca", ["acat","cab","bca","car"] sorts to cab, car, acat, bca.
     */
    class SearchComparator(keyword: String) : Comparator<String> {

        var keyWord: String? = keyword

        override fun compare(o1: String, o2: String): Int {
            // keyWord is nullable but starts from a non-null constructor argument, so these !!
            // calls only throw if it is later set to null.
            val isFirstStarted = o1.startsWith(keyWord!!)
            val isSecondStarted = o2.startsWith(keyWord!!)

            return if (isFirstStarted) {
                if (isSecondStarted) {
                    o1.compareTo(o2)
                } else {
                    -1
                }
            } else {
                if (isSecondStarted) {
                    1
                } else {
                    o1.compareTo(o2)
                }
            }

        }
    }
}
