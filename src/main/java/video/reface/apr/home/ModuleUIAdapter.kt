/*
 * Shows a list of ModuleUI items and lets each item bind its own holder. It remembers one item per
 * view type and uses that item to create holders for the type.
 */
package video.reface.apr.home

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ConcurrentHashMap

class ModuleUIAdapter : RecyclerView.Adapter<ModuleViewHolder>() {

    private var modules: List<ModuleUI> = listOf()
    /**
     * Entries are never removed, so a type seen once can still be created later.
     */
    private val viewHolderCreators = ConcurrentHashMap<Int, ModuleUI>()

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return modules.size
    }

    override fun getItemId(position: Int): Long {
        return modules[position].id
    }

    override fun getItemViewType(position: Int): Int {
        return modules[position].itemViewType
    }

    override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
        modules[position].bindViewHolder(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
        // Throws if this view type never came through setNewModules.
        return viewHolderCreators[viewType]!!.createUniversalViewHolder(parent)
    }

    override fun onViewRecycled(holder: ModuleViewHolder) {
        // Gives each recycled holder a chance to clear its binding.
        holder.unbind()
    }

    fun setNewModules(newModules: List<ModuleUI>) {
        modules = newModules
        for (module in newModules) {
            val creator = viewHolderCreators[module.itemViewType]
            if (creator != null) {
                // A different class reusing a view type would create the wrong holder, so this
                // fails fast.
                if (creator::class.java != module::class.java) {
                    throw Exception("conflicting view type")
                }
            }
            viewHolderCreators[module.itemViewType] = module
        }
        notifyDataSetChanged()
    }
}
