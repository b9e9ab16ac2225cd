/*
 * Covers what RefaceApp sets up at start: the Original face in the database, the home load, push
 * token and message handling, the Analytics variant by installer, Prefs change keys, Config's
 * fallback and the star queries. Writes go through run() on an io thread and block until done.
 * Watched queries are observed with test() and awaitCount, so each emission is checked in order.
 */
package video.reface.apr.core

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.intercom.android.sdk.user.DeviceData
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import video.reface.apr.Config
import video.reface.apr.FaceVersions
import video.reface.apr.OurFirebaseMessagingService
import video.reface.apr.RefaceApp
import video.reface.apr.analytics.Analytics
import video.reface.apr.analytics.FakePurchaseAnalytics
import video.reface.apr.data.Gif
import video.reface.apr.data.Star
import video.reface.apr.reface.Person

/** App start-up (Analytics, Prefs, Config, the database) and push messages. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private val app = RuntimeEnvironment.getApplication() as RefaceApp

    private fun Completable.run() = subscribeOn(Schedulers.io()).blockingAwait()

    /**
     * Every field derives from the id, so gif(1) built twice has equal fields, which the list
     * assertions below rely on.
     */
    private fun gif(id: Long) = Gif(id, "video-$id", "path-$id", "webp-$id", 16, 9, listOf(Person("p$id", "preview-$id")))

    @Test
    fun startUpSavesOriginalFaceAndStartsHomeLoad() {
        // Start-up inserts the Original face asynchronously. filter skips the emissions before it
        // appears, and timeout fails after 10 seconds instead of hanging.
        val faces = app.db.faceDao().watchAll()
            .filter { list -> list.any { it.id == "Original" } }
            .timeout(10, TimeUnit.SECONDS)
            .blockingFirst()
        assertEquals("Original", faces.first().id)
        // A non-null value shows the home load was started during start-up.
        assertNotNull(app.homeRepo.modules.value)
    }

    @Test
    fun messagingServiceTakesNewTokenAndIntercomPushReachesANotification() {
        val service = Robolectric.setupService(OurFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        // The new token is handed to Intercom's device data.
        assertEquals("token-1", DeviceData.getDeviceToken(app))
        // The intercom_sdk receiver routes the message to Intercom, which must post exactly one
        // notification.
        val data = mapOf("receiver" to "intercom_sdk", "intercom_push_type" to "notification", "conversation_id" to "1", "message" to "Hello", "author_name" to "Ann", "app_name" to "Reface")
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Suppress("DEPRECATION")
    @Test
    fun analyticsTreatsOnlyPlayStoreInstallsAsReal() {
        // With no installer recorded, the fake-purchase variant is chosen. After
        // com.android.vending is set as installer, the real one is chosen.
        assertTrue(Analytics.create(app) is FakePurchaseAnalytics)
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        assertFalse(Analytics.create(app) is FakePurchaseAnalytics)
    }

    @Test
    fun prefsChangesEmitSelectedFaceKey() {
        // changes() emits the key of each preference written.
        val keys = app.prefs.changes().test()
        app.prefs.selectedFaceId = "face-1"
        keys.assertValue("selected_face_id")
        assertEquals("face-1", app.prefs.selectedFaceId)
    }

    @Test
    fun configFallsBackToDefaultOnMalformedJson() {
        // Unparsable JSON under FACE_VERSIONS makes Config return its built-in versions.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(Config.FACE_VERSIONS to "{not json"))
        assertEquals(FaceVersions("v2", "v1", "v1"), app.config.faceVersions)
    }

    @Test
    fun starredGifsComeNewestFirstAndLeaveWhenUnstarred() {
        val db = app.db
        listOf(1L, 2L, 3L).forEach { db.gifDao().save(gif(it)).run() }
        // The second Star value sets the order, newest first: 300 > 200 > 100 puts gifs 1, 3, 2.
        db.starDao().save(Star(1, 300)).run()
        db.starDao().save(Star(2, 100)).run()
        db.starDao().save(Star(3, 200)).run()
        val watch = db.starDao().watchAll().test()
        watch.awaitCount(1)
        assertEquals(listOf(gif(1), gif(3), gif(2)), watch.values().last())

        // Unstarring gif 3 triggers a second emission that keeps the remaining order 1, 2.
        db.starDao().delete(3).run()
        watch.awaitCount(2)
        assertEquals(listOf(1L, 2L), watch.values().last().map { it.id })
    }

    @Test
    fun watchAnyIsTrueOnlyForStarsWithTheirGif() {
        val db = app.db
        // Expected emissions are false at start, false for a star without its gif, true once the
        // gif exists and false after deleteAll. Each awaitCount waits for the next one so writes
        // are not merged.
        val any = db.starDao().watchAny().test()
        any.awaitCount(1)
        // A star whose gif was never saved is not joined.
        db.starDao().save(Star(7, 1)).run()
        // Room re-runs the query on any change to the star table, so an emission arrives even
        // though the value is still false.
        any.awaitCount(2)
        db.gifDao().save(gif(7)).run()
        any.awaitCount(3)
        db.starDao().deleteAll().run()
        any.awaitCount(4)
        assertEquals(listOf(false, false, true, false), any.values())
    }
}
