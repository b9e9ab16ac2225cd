/*
 * Renders a bottom bar of four icon buttons, each tied to a destination activity and an analytics
 * event name. After the layout is inflated, the button matching the host activity's class is
 * tinted white and gets no click handler. The others are tinted grey, and a tap logs their event
 * and brings their activity forward.
 */
package video.reface.apr.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.addgif.UploadGifActivity
import video.reface.apr.home.HomeActivity
import video.reface.apr.profile.ProfileActivity
import video.reface.apr.search.SearchActivity

class NavigationWidgetFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_navigation_widget, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val iconsList = arrayOf(
            NavButton(requireView().findViewById(R.id.iconHome), HomeActivity::class.java, "home_click"),
            NavButton(requireView().findViewById(R.id.iconSearch), SearchActivity::class.java, "search_menu_click"),
            NavButton(requireView().findViewById(R.id.iconAddGif), UploadGifActivity::class.java, "add_gif_click"),
            NavButton(requireView().findViewById(R.id.iconProfile), ProfileActivity::class.java, "profile_click")
        )

        // Selection compares exact runtime classes, so a subclass of one of these activities
        // hosting the widget would leave every button unselected and clickable.
        iconsList.forEach { navButton ->

            val selected = activity!!::class.java == navButton.activityClass

            navButton.view.imageTintList = AppCompatResources.getColorStateList(
                navButton.view.context,
                if (selected) R.color.colorWhite else R.color.colorLightGreyBluish
            )

            if (!selected) {
                // The host activity must be a BaseActivity, or the cast throws on click.
                // REORDER_TO_FRONT brings an existing instance of the target activity to the top
                // instead of stacking a new copy.
                navButton.view.setOnClickListener {
                    (activity!! as BaseActivity).analytics.logEvent(navButton.event)
                    startActivity(Intent(activity!!, navButton.activityClass).apply {
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    })
                }
            }
        }
    }

    /**
     * Pairs an icon with the activity it opens and the analytics event logged on tap.
     */
    data class NavButton(
        val view: ImageButton,
        val activityClass: Class<out Activity>,
        val event: String
    )
}
