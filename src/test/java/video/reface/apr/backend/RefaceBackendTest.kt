/*
 * Runs the client against the backend stub on 8787, which is started once before all tests and
 * stopped after them. Each test calls Reface and waits with await, which pumps the main looper so
 * that SafetyNet's callbacks run. It then checks the parsed models: the home modules and a
 * category's second page, the face box for an uploaded image, and a swap url whose download
 * matches the stub's clip file byte for byte.
 */
package video.reface.apr.backend

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import backend.BackendServer
import io.reactivex.Single
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import video.reface.apr.FaceVersions
import video.reface.apr.issuedFace
import video.reface.apr.reface.HomeModuleCategory
import video.reface.apr.reface.HomeModulePromo
import video.reface.apr.reface.Reface
import video.reface.apr.util.RxHttp

/** The backend client (Reface over RefaceApi, Auth and SafetyNetRx) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefaceBackendTest {

    companion object {
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() = server.start(8787)

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * A new client for each test, built on that test's application.
     */
    private val reface = Reface(RuntimeEnvironment.getApplication(), FaceVersions("v2", "v1", "v1"))

    /** SafetyNet answers on the main looper, so it is run while waiting. */
    private fun <T> Single<T>.await(): T {
        // test() subscribes at once; the loop below only waits.
        val observer = test()
        var tries = 0
        // Up to 2000 waits of 10 ms each, about 20 s, with the main looper idled between them. The
        // loop stops as soon as a value or an error arrives.
        while (!observer.await(10, TimeUnit.MILLISECONDS) && tries++ < 2000) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Requires exactly one value and no error, and fails the same way when the wait ran out.
        observer.assertNoErrors().assertValueCount(1)
        return observer.values()[0]
    }

    @Test
    fun indexParsesIntoHomeModules() {
        val modules = reface.index("US").await()

        val promo = modules.filterIsInstance<HomeModulePromo>().single()
        assertTrue(promo.content.banner_url.startsWith("http://localhost:8787/"))
        val category = modules.filterIsInstance<HomeModuleCategory>().first()
        assertEquals(2, category.content.page_count)
        val page2 = reface.indexCategoryPage(category.id, 2).await()
        assertEquals(4, page2.size)
        // Page 2 shares no gif id with the first page embedded in the index, so paging does not
        // repeat items.
        assertTrue((category.content.gifs.map { it.id } intersect page2.map { it.id }).isEmpty())
    }

    @Test
    fun addImageReturnsTheFaceBox() {
        // A blank 200x100 image; the width and height reported back are those of the uploaded
        // bitmap.
        val info = reface.addImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)).await()

        assertEquals(200, info.width)
        assertEquals(100, info.height)
        val face = info.faces.values.single()
        // The box is the centred 50x50 square: from (100-25, 50-25) to (100+25, 50+25) in a
        // 200x100 image.
        assertEquals(listOf(listOf(75, 25), listOf(125, 75)), face.bbox.map { it.toList() })
    }

    @Test
    fun swapVideoReturnsAUrlThatDownloads() {
        // The video and person ids are fixed ids that the stub accepts; the face id comes from
        // issuedFace, so the backend issued it.
        val url = reface.swapVideo(
            "02d191db-5801-4021-ba63-23c8352bc2ae",
            mapOf("1428cc3f-f5fe-481e-bd6f-f703c4c51a90" to arrayOf(issuedFace(reface).id)),
            false
        ).await()

        val video = RxHttp().getBytes(url).await()
        // The download must equal the stub's clip file, read relative to the working directory.
        assertArrayEquals(File("stubs/backend/data/media/clip.mp4").readBytes(), video)
    }
}
