/*
 * Base holder for home modules, with an unbind hook called on recycling.
 */
package video.reface.apr.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ModuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    open fun unbind() {
        /*do nothing by default*/
    }
}
