/*
 * A Robolectric shadow whose availability check returns the shared availability value and never
 * consults the device.
 */
package video.reface.apr.backend

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's replacement for Play services' availability check, which the Robolectric host lacks:
 * it reports [availability], a ConnectionResult code. The shadow is listed in a test's
 * @Config, where its state is not reset between tests: each test sets the one it needs.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {

    /**
     * The context is ignored, so every caller in the process sees the same code.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = availability

    companion object {
        /**
         * Held in the companion, so one value serves every shadowed instance and stays in place
         * until a test assigns it.
         */
        @JvmStatic
        var availability = ConnectionResult.SUCCESS
    }
}
