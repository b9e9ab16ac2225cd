/*
 * Runs the save for one uri and format, choosing the storage path by Android version. A thrown
 * IOException signals failure, since the returned value carries nothing.
 */
package video.reface.apr.share

import android.net.Uri
import android.os.Build
import java.io.IOException
import java.util.concurrent.Callable

internal class SaveToDeviceCallable(
    private val viewModel: ShareViewModel,
    private val uri: Uri,
    private val format: ShareViewModel.Format
) : Callable<Any?> {

    @Throws(IOException::class)
    override fun call(): Any? {
        // SDK 29 (Q) or higher uses saveAndroid10; for example, SDK 28 falls to saveAndroidOld.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.saveAndroid10(uri, format)
        } else {
            viewModel.saveAndroidOld(uri, format)
        }
        // Returns Unit rather than null, so a non-null result is produced.
        return Unit
    }
}
