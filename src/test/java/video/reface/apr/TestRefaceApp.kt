/*
 * Clears static singletons by reflection, then runs the normal application start-up.
 */
package video.reface.apr

import androidx.lifecycle.ViewModelProvider
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.Intercom

/**
 * Robolectric makes this application instead of RefaceApp in every test (robolectric.properties).
 * lifecycle 2.2.0 keeps the first AndroidViewModelFactory, and Intercom its client and injector,
 * with the first test's application in static fields that outlive the test; they are cleared so
 * that each test's view models and Intercom see that test's app.
 */
class TestRefaceApp : RefaceApp() {
    override fun onCreate() {
        // Each field is made accessible and set to null on the static receiver. getDeclaredField
        // throws NoSuchFieldException when no field has that name.
        listOf(
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance"),
            Intercom::class.java.getDeclaredField("instance"),
            Injector::class.java.getDeclaredField("instance")
        ).forEach { it.apply { isAccessible = true }.set(null, null) }
        // The reset must come before super.onCreate, so that anything it sets up is built anew for
        // this app.
        super.onCreate()
    }
}
