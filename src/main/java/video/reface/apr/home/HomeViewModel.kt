/*
 * Exposes the repository's home modules and the purchase flag as LiveData, each built on first
 * access, and forwards reload requests to the repository.
 */
package video.reface.apr.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import io.reactivex.BackpressureStrategy
import video.reface.apr.refaceApp
import video.reface.apr.reface.HomeModule
import video.reface.apr.util.LiveResult

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val modules by lazy { watchModules() }
    val purchased by lazy { purchased() }

    private fun purchased(): LiveData<Boolean> {
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp().billing.broPurchasedRx.toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    private fun watchModules(): LiveData<LiveResult<List<HomeModule<*>>>> {
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp().homeRepo.modules
                .onErrorReturn {
                    LiveResult.Failure()
                }
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    /**
     * Starts a reload, and its results arrive through modules.
     */
    fun update() {
        refaceApp().homeRepo.update()
    }
}
