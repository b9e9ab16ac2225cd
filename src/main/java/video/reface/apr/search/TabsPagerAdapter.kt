/*
 * Supplies the two search tabs: position 0 is Tenor history and any other position gives Doublicat
 * history; only the visible tab is resumed.
 */
package video.reface.apr.search

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount() = 2
    override fun getItem(position: Int): Fragment = when(position) {
        0 -> TenorSearchHistoryFragment()
        else -> DoublicatSearchHistoryFragment()

    }
}
