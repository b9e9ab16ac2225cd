package video.reface.apr.home

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.android.billingclient.api.Purchase
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.data.Face
import video.reface.apr.home.category.CategoryAdapter
import video.reface.apr.home.promo.PromoModuleViewModel
import video.reface.apr.billing.isActive

@RunWith(RobolectricTestRunner::class)
class HomeDebugTmpTest {
    companion object {
        private val server = BackendServer()
        @BeforeClass @JvmStatic fun startBackend() = server.start(8787)
        @AfterClass @JvmStatic fun stopBackend() = server.stop()
    }

    private fun pump(n: Int, msg: () -> String) {
        for (i in 0 until n) {
            println("DBG $i ${msg()}")
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
    }

    @Test
    fun debug() {
        ShadowLog.stream = System.out
        val app: RefaceApp = ApplicationProvider.getApplicationContext()
        val face = Face("new", listOf(app.config.faceVersions.promo), "", "", 1L)
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
        println("DBG loaded face " + app.db.faceDao().load("new").subscribeOn(Schedulers.io()).blockingGet())
        val home = openLoadedHome()
        val modules = home.findViewById<RecyclerView>(R.id.moduleRecycler)
        val model = ViewModelProvider(home)[PromoModuleViewModel::class.java]
        pump(10) { "promo holder ${modules.findViewHolderForItemId(1L)} face ${model.face.value} children ${modules.childCount} h ${modules.height}" }
        val row = modules.findViewHolderForItemId(101L)!!.itemView.findViewById<RecyclerView>(R.id.recycler)
        val adapter = row.adapter as CategoryAdapter
        println("DBG row children ${row.childCount} w ${row.width} h ${row.height} lm ${row.layoutManager}")
        row.scrollBy(10_000, 0)
        pump(10) { "gifs ${adapter.gifs.map { it.id }} repo ${app.categoryRepo.get(101L).value?.content?.pagesLoaded}" }
        val p = Purchase("""{"productId":"bro","purchaseToken":"t","purchaseState":0}""", "")
        println("DBG active ${p.isActive()}")
        app.billing.onPurchasesUpdated(listOf(p))
        println("DBG bought ${app.billing.broPurchased}")
        pump(10) { "bro ${home.findViewById<View>(R.id.buttonBro).visibility} bought ${app.billing.broPurchased}" }
    }
}
