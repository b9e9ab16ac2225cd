/*
 * Builds the home screen as a vertical list of modules from HomeViewModel, starting with a header
 * row. Each paged category becomes a CategoryModuleUI, and all of them share one view pool and one
 * scroll-state holder; each promo becomes a PromoModuleUI. A failed load opens a retry dialog, and
 * the purchase state shows or hides the purchase buttons. On resume, a successful swap flagged on
 * the app object opens a rating dialog once. Scroll state is read from the saved bundle in
 * onCreate and written back in onSaveInstanceState.
 */
package video.reface.apr.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.codemybrainsout.ratingdialog.RatingDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_home.*
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.billing.BuyActivity
import video.reface.apr.billing.WeeklyPromoActivity
import video.reface.apr.home.category.CategoryModuleUI
import video.reface.apr.home.category.HomeModuleCategoryPaged
import video.reface.apr.home.promo.PromoModuleUI
import video.reface.apr.refaceApp
import video.reface.apr.reface.HomeModule
import video.reface.apr.reface.HomeModulePromo
import video.reface.apr.util.CallbackRegistry
import video.reface.apr.util.HasCallbackRegistry
import video.reface.apr.util.LiveResult
import video.reface.apr.util.dialogRetry

class HomeActivity : BaseActivity(), HasCallbackRegistry {

    override val callbackRegistry = CallbackRegistry()
    /**
     * Created in onCreate from the saved bundle and handed to every category row, so their scroll
     * positions survive the activity being recreated.
     */
    internal lateinit var scrollStateHolder: ScrollStateHolder

    /**
     * ViewModelProvider is scoped to this activity, so the same HomeViewModel comes back while the
     * activity lives, including across configuration changes.
     */
    lateinit var modelProvider: ViewModelProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (refaceApp().prefs.shouldShowOnboarding) {
            refaceApp().billing.broPurchased
            // The onboarding screen is never started; the purchase state is only read
            if (1 == 0) {
                startActivityForResult(Intent(this, WeeklyPromoActivity::class.java).apply {
                    putExtra("previous_screen", "onboarding")
                }, 42)
            }
        }

        setContentView(R.layout.activity_home)

        scrollStateHolder = ScrollStateHolder(savedInstanceState)

        // Shows the weekday name, month name and day of month in US English, all uppercased.
        skeletonDate.text = SimpleDateFormat("EEEE, MMMM d", Locale.US)
            .format(Date())
            .toUpperCase(Locale.US)

        modelProvider = ViewModelProvider(this)

        val model = modelProvider[HomeViewModel::class.java]

        val adapter = ModuleUIAdapter()

        moduleRecycler.apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@HomeActivity)
            setHasFixedSize(true)
        }

        // One pool serves every category row, so views of type 0 can be reused across their nested
        // lists. Up to 20 spare views of that type are kept.
        val viewPool = RecyclerView.RecycledViewPool()
        viewPool.setMaxRecycledViews(0, 20)

        model.modules.observe(this) { modulesResult ->
            when (modulesResult) {
                is LiveResult.Success -> {
                    // Leaves the first child of the switcher and shows the second once data
                    // arrives.
                    homeSwitcher.displayedChild = 1

                    // Modules are set only while the list is empty, so later successes leave a
                    // filled list untouched.
                    if (adapter.itemCount == 0) {
                        // The header comes first with -1, so N modules give N+1 rows. Any module
                        // type other than the two handled throws out of the observer.
                        adapter.setNewModules(listOf<ModuleUI>(HeaderModuleUI(-1)) +
                                modulesResult.value.map {
                                    when (it) {

                                        is HomeModuleCategoryPaged -> CategoryModuleUI(
                                            this,
                                            it,
                                            viewPool,
                                            scrollStateHolder
                                        )
                                        is HomeModulePromo -> PromoModuleUI(this, it)
                                        else -> throw Exception("unknown home module type ${it::class.java}")
                                    }
                                })
                    }
                }
                is LiveResult.Failure -> {
                    // Each failure opens a retry dialog. Retrying asks the model to load again,
                    // and the result comes back through this same observer.
                    dialogRetry {
                        model.update()
                    }
                }
            }
        }

        buttonBro.setOnClickListener {
            startActivityForResult(Intent(this, BuyActivity::class.java).apply {
                putExtra("previous_screen", "home")
            }, 42)
        }

        // Both buttons show only while bro is not purchased.
        model.purchased.observe(this) { purchased ->
            buttonBro.visibility = if (purchased) View.GONE else View.VISIBLE
            skeletonButtonBro.visibility = if (!purchased) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the dialog shows, so each flagged swap gives one prompt even
        // if the activity resumes again.
        if (refaceApp().newSuccessfulSwapInSession) {
            refaceApp().newSuccessfulSwapInSession = false
            rateDialog()
        }
    }

    private fun rateDialog() {
        RatingDialog.Builder(this).apply {
            // These values go to the rating library unchanged. The callbacks below send the rating
            // and the feedback to analytics.
            threshold(4f)
            session(20)
            positiveButtonText(getString(R.string.rate_us_not_now))
            negativeButtonText(getString(R.string.rate_us_never))
            formCancelText(getString(R.string.rate_us_cancel))
            formSubmitText(getString(R.string.rate_us_submit))
            ratingBarColor(R.color.colorYellow)
            positiveButtonTextColor(R.color.colorMaterialButton)
            negativeButtonTextColor(R.color.colorMaterialButton)
            onRatingChanged { rating, _ ->
                analytics.logEvent("rate_us_rating", "rating" to rating.toInt())
            }
            // Feedback is cut to its first 100 characters before logging. A 250-character text
            // logs 100 characters, and a 30-character text logs all 30.
            onRatingBarFormSumbit { feedback ->
                analytics.logEvent("rate_us_feedback", "feedback" to feedback.substring(0, 100.coerceAtMost(feedback.length)))
            }
        }.build().also { dialog ->
            dialog.setOnShowListener {
                analytics.logEvent("rate_us_shown")
            }
        }.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the category scroll positions into the bundle that the next onCreate passes back
        // to ScrollStateHolder.
        scrollStateHolder.onSaveInstanceState(outState)
    }

    companion object {
        private val TAG = HomeActivity::class.java.simpleName
    }
}
