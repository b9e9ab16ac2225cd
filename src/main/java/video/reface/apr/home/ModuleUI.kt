/*
 * A home list item supplying its stable id, view type and holder.
 */
package video.reface.apr.home

import android.view.ViewGroup

interface ModuleUI {
    val id: Long
    val itemViewType: Int
    fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder
    fun bindViewHolder(holder: ModuleViewHolder)
}
