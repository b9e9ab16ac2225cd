/*
 * Builds the home list's header module, whose view shows the current date. The date is formatted
 * once, when the view holder is inflated, and binding does nothing.
 */
package video.reface.apr.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import video.reface.apr.R

class HeaderModuleUI(override val id: Long) : ModuleUI {

    /**
     * A fixed type of 0 for every header instance.
     */
    override val itemViewType: Int
        get() = 0

    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.module_header,
            parent,
            false
        )
        val dateView = view.findViewById<TextView>(R.id.date)
        // Uses the device clock and US locale, giving the full weekday name, the full month name
        // and the day number, all in capital letters.
        dateView.text = SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date()).uppercase(Locale.US)

        return object : ModuleViewHolder(view) {}
    }

    // The header's date is set once when the holder is created.
    override fun bindViewHolder(holder: ModuleViewHolder) {
    }

}
