package video.reface.apr

import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric makes this application instead of RefaceApp in every test (robolectric.properties).
 * lifecycle 2.2.0 keeps the first AndroidViewModelFactory, and with it the first test's
 * application, in a static field that outlives the test; it is cleared so that each test's view
 * models see that test's app.
 */
class TestRefaceApp : RefaceApp() {
    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }
            .set(null, null)
        super.onCreate()
    }
}
