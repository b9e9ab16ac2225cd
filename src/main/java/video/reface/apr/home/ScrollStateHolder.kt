/*
 * Maps each nested list's key to its layout manager's saved state and keeps that map in the
 * activity's Bundle. A list must be wired once with setupRecyclerView so each idle scroll is
 * recorded. restoreScrollState is then called whenever a holder shows a key. saveScrollState can
 * also be called directly to record the current position.
 */
package video.reface.apr.home

import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the scroll position of each nested list by the key its holder gives, so a row shows the
 * same position after its holder was recycled or the activity was recreated.
 */
class ScrollStateHolder(savedInstanceState: Bundle? = null) {

    interface ScrollStateKeyProvider {
        /**
         * Null while the holder shows nothing: its state is then neither saved nor restored.
         */
        fun getScrollStateKey(): String?
    }

    /**
     * Entries are only added or overwritten, never removed, so the map keeps one entry for each
     * key ever saved or restored.
     */
    private val scrollStates = hashMapOf<String, Parcelable>()

    init {
        // Null values are skipped, so the other keys still restore.
        savedInstanceState?.getBundle(STATE_BUNDLE)?.let { bundle ->
            bundle.keySet().forEach { key ->
                bundle.getParcelable<Parcelable>(key)?.let { scrollStates[key] = it }
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        val bundle = Bundle()
        // All states go into one nested bundle under STATE_BUNDLE, so they cannot clash with the
        // host's own entries.
        scrollStates.forEach { (key, state) -> bundle.putParcelable(key, state) }
        outState.putBundle(STATE_BUNDLE, bundle)
    }

    /**
     * Saves the position each time the user's scroll comes to rest.
     */
    fun setupRecyclerView(recyclerView: RecyclerView, scrollKeyProvider: ScrollStateKeyProvider) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Positions are recorded only when the list is at rest, not during a drag or
                // fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    saveScrollState(recyclerView, scrollKeyProvider)
                }
            }
        })
    }

    /**
     * A key with no saved state starts at the beginning, not where the holder's last row was.
     */
    fun restoreScrollState(recyclerView: RecyclerView, scrollKeyProvider: ScrollStateKeyProvider) {
        val key = scrollKeyProvider.getScrollStateKey() ?: return
        // Without a layout manager there is nothing to restore into, and the list keeps its
        // position.
        val layoutManager = recyclerView.layoutManager ?: return
        val state = scrollStates[key]
        if (state != null) {
            layoutManager.onRestoreInstanceState(state)
        } else {
            layoutManager.scrollToPosition(0)
        }
    }

    fun saveScrollState(recyclerView: RecyclerView, scrollKeyProvider: ScrollStateKeyProvider) {
        val key = scrollKeyProvider.getScrollStateKey() ?: return
        // A null saved state leaves any older entry for the key in place.
        recyclerView.layoutManager?.onSaveInstanceState()?.let { scrollStates[key] = it }
    }

    companion object {
        private const val STATE_BUNDLE = "scroll_state_bundle"
    }
}
