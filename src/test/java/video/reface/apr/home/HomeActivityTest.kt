/*
 * Tests the home screen against a local BackendServer on port 8787, started once for the whole
 * class. It covers the feed's module list, category paging, the promo banner's two outcomes, the
 * rating dialog, billing-driven UI and the nav bar. openLoadedHome builds HomeActivity and waits
 * until the ViewSwitcher shows its second child, the sign that the feed has loaded; HomeRetryTest
 * uses the same sign. Tests that need data seed it first through app.db and app.prefs, then build
 * the activity so it reads that data as it starts.
 */
package video.reface.apr.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ViewSwitcher
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.android.billingclient.api.Purchase
import com.codemybrainsout.ratingdialog.RatingDialog
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.billing.BillingEvent
import video.reface.apr.data.Face
import video.reface.apr.home.category.CategoryAdapter
import video.reface.apr.home.promo.OldFaceDialog
import video.reface.apr.home.promo.PromoModuleViewModel
import video.reface.apr.promo.PromoActivity
import video.reface.apr.search.SearchActivity
import video.reface.apr.waitFor

/** Starts HomeActivity and waits until the feed replaced the skeleton. */
internal fun openLoadedHome(): HomeActivity {
    // Child 0 of homeSwitcher is the skeleton and child 1 the feed; waitFor polls until the switch
    // happens.
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    waitFor("the feed") { home.findViewById<ViewSwitcher>(R.id.homeSwitcher).displayedChild == 1 }
    return home
}

/** The home feed, its rows, banner and nav bar, and the start-up warm-up, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    companion object {
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startBackend() = server.start(8787)

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.stop()
    }

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()

    /**
     * The outer list that holds one row per feed module.
     */
    private fun HomeActivity.modules() = findViewById<RecyclerView>(R.id.moduleRecycler)

    @Test
    fun feedShowsHeaderPromoAndCategories() {
        val modules = openLoadedHome().modules()
        val adapter = modules.adapter!!
        // Header, the promo, then the two catalogue categories.
        assertEquals(listOf(0, 1, 2, 2), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        // Item ids are -1 for the header, 1 for the promo, then each category's id. Later tests
        // look up rows by ids 1, 101 and 102.
        assertEquals(listOf(-1L, 1L, 101L, 102L), (0 until adapter.itemCount).map { adapter.getItemId(it) })
    }

    @Test
    fun startUpWarmUpCachesThePaywallAndUploadScreenVideos() {
        // No screen is opened here, so the start-up work alone must put both config videos into
        // httpCache.
        val videos = listOf(app.config.buyScreenVideo, app.config.addGifScreenVideo)
        waitFor("the warm-up's videos") { videos.all { app.httpCache.isCached(it) } }
    }

    @Test
    fun scrollingACategoryToItsEndAppendsTheNextPage() {
        val home = openLoadedHome()
        // The outer RecyclerView binds rows as they are laid out, so the test waits for the
        // category's view holder before reading the inner row.
        waitFor("the category row") { home.modules().findViewHolderForItemId(101L) != null }
        val row = home.modules().findViewHolderForItemId(101L)!!.itemView.findViewById<RecyclerView>(R.id.recycler)
        val adapter = row.adapter as CategoryAdapter
        waitFor("the row's tiles") { row.childCount > 0 }
        // Scrolling far past the end makes the adapter ask for the next page. Page 2 counts as
        // arrived only when there are 8 gifs and none of them has a negative id.
        row.scrollBy(10_000, 0)
        waitFor("page 2") { adapter.gifs.size == 8 && adapter.gifs.none { it.id < 0 } }

        // The repository and the adapter must agree: two pages loaded, and eight distinct gifs. So
        // the second page was appended, not a repeat of the first.
        assertEquals(2, app.categoryRepo.get(101L).value!!.content.pagesLoaded)
        assertEquals(8, adapter.gifs.toSet().size)
    }

    private fun tapBannerWith(face: Face): HomeActivity {
        // The face is written on the io scheduler and awaited, so it is stored before the home
        // screen looks up prefs.selectedFaceId.
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
        val home = openLoadedHome()
        val model = ViewModelProvider(home)[PromoModuleViewModel::class.java]
        // The tap's outcome depends on the face, so the test waits both for the bound promo row
        // and for PromoModuleViewModel to hold that face.
        waitFor("the promo with the face") {
            home.modules().findViewHolderForItemId(1L) != null && model.face.value?.id == face.id
        }
        home.modules().findViewHolderForItemId(1L)!!.itemView.performClick()
        // Drains the main looper so that work posted by the tap has run before the caller checks
        // for the dialog or the started intent.
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    @Test
    fun afterASuccessfulSwapHomeShowsTheRatingDialogOnItsSession() {
        // The rating dialog counts its own sessions; HomeActivity asks it on the 20th.
        app.getSharedPreferences("RatingDialog", 0).edit().putInt("session_count", 20).commit()
        // This flag marks a swap done in this session. The assertion below expects HomeActivity to
        // reset it once the dialog is shown.
        app.newSuccessfulSwapInSession = true
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is RatingDialog && dialog.isShowing)
        assertFalse(app.newSuccessfulSwapInSession)
    }

    @Test
    fun bannerWithAnOldFaceOpensOldFaceDialog() {
        // Unlike the next test, whose face lists app.config.faceVersions.promo, this face lists
        // only "v0". The banner shows OldFaceDialog and starts no activity.
        val home = tapBannerWith(Face("old", listOf("v0"), "", "http://localhost:8787/media/clip.gif", 1L))
        assertTrue(home.supportFragmentManager.fragments.any { it is OldFaceDialog })
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun bannerWithASuitableFaceOpensPromo() {
        val home = tapBannerWith(Face("new", listOf(app.config.faceVersions.promo), "", "http://localhost:8787/media/clip.gif", 1L))
        val started = shadowOf(home).nextStartedActivity
        assertEquals(PromoActivity::class.java.name, started.component!!.className)
        // The promo's item id, 1, is passed on as PROMO_ID.
        assertEquals(1L, started.getLongExtra("video.reface.apr.PROMO_ID", 0))
        assertFalse(home.supportFragmentManager.fragments.any { it is OldFaceDialog })
    }

    @Test
    fun broButtonHidesOnceBillingReportsBought() {
        // The store's first (empty) answer must come before the purchase, or it would replace it.
        val storeAnswers = app.billing.billingEvents.filter { it.action == BillingEvent.onPurchasesUpdated }.test()
        val home = openLoadedHome()
        val bro = home.findViewById<View>(R.id.buttonBro)
        // After the store's first answer no purchase is known yet, so the bro button is still
        // shown.
        waitFor("the store's answer") { storeAnswers.valueCount() > 0 }
        assertEquals(View.VISIBLE, bro.visibility)

        // A purchase of the bro product in the billing library's JSON form. Feeding it to
        // onPurchasesUpdated must hide both the real bro button and its skeleton copy.
        val json = """{"productId":"bro","purchaseToken":"t","purchaseState":0}"""
        app.billing.onPurchasesUpdated(listOf(Purchase(json, "")))
        waitFor("the paid state") { bro.visibility == View.GONE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.skeletonButtonBro).visibility)
    }

    @Test
    fun navBarOpensSearchAndLeavesHomeUnlinked() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The home icon has no listener at all. The search icon starts SearchActivity with
        // REORDER_TO_FRONT, which brings an existing search screen forward instead of stacking a
        // new one.
        assertFalse(home.findViewById<View>(R.id.iconHome).hasOnClickListeners())

        home.findViewById<View>(R.id.iconSearch).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }
}
