/*
 * Completion callback for a save-to-device job: logs a success breadcrumb under the view model's
 * class name and posts LiveResult.Success with postValue, so it may run off the main thread.
 */
package video.reface.apr.share

import androidx.lifecycle.MutableLiveData
import io.reactivex.functions.Action
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb

internal class SaveToDeviceAction(
    private val viewModel: ShareViewModel,
    private val liveData: MutableLiveData<LiveResult<Unit>>
) : Action {

    override fun run() {
        breadcrumb(viewModel.javaClass.simpleName, "saveToDevice ok")
        liveData.postValue(LiveResult.Success(Unit))
    }
}
