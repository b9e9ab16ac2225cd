/*
 * Error callback for a save-to-device job: reports the throwable through sentryError under the
 * view model's class name, then posts LiveResult.Failure carrying it.
 */
package video.reface.apr.share

import androidx.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer
import video.reface.apr.util.LiveResult
import video.reface.apr.util.sentryError

internal class SaveToDeviceConsumer(
    private val viewModel: ShareViewModel,
    private val liveData: MutableLiveData<LiveResult<Unit>>
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        sentryError(viewModel.javaClass.simpleName, "error saving media to device", throwable)
        // postValue lets this run on any thread, but observers see only the latest value if
        // several are posted before delivery.
        liveData.postValue(LiveResult.Failure(throwable))
    }
}
