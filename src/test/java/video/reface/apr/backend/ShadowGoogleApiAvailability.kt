package video.reface.apr.backend

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The host's replacement for Play services' availability check, which the Robolectric host lacks:
 * it reports [availability], SUCCESS unless a test sets another ConnectionResult code.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = availability

    companion object {
        @JvmStatic
        var availability = ConnectionResult.SUCCESS

        @Resetter
        @JvmStatic
        fun reset() {
            availability = ConnectionResult.SUCCESS
        }
    }
}
