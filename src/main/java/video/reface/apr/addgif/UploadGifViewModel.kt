/*
 * Exposes the billing Rx purchase state to the UI as LiveData.
 */
package video.reface.apr.addgif

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import io.reactivex.BackpressureStrategy
import video.reface.apr.refaceApp

class UploadGifViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built on first read and then reused, so every observer shares one LiveData for the lifetime
     * of this ViewModel.
     */
    val purchased: LiveData<Boolean> by lazy {
        purchased()
    }

    private fun purchased(): LiveData<Boolean> =
        LiveDataReactiveStreams.fromPublisher(
            refaceApp().billing.broPurchasedRx.toFlowable(BackpressureStrategy.BUFFER)
        )
}
