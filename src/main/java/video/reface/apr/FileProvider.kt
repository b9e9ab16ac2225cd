/*
 * Subclasses the AndroidX FileProvider and adds a companion helper that turns a File into a
 * content Uri under one fixed authority.
 */
package video.reface.apr

import android.content.Context
import android.net.Uri
import java.io.File

class FileProvider : androidx.core.content.FileProvider() {
    companion object {
        const val AUTHORITY = "video.reface.apr.FileProvider"

        fun getUri(context: Context, file: File): Uri {
            // getUriForFile throws if the file is outside the paths configured for this authority.
            return androidx.core.content.FileProvider.getUriForFile(context, AUTHORITY, file)
        }
    }
}
