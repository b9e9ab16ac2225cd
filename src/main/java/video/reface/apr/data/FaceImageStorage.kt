/*
 * Saves face bitmaps as JPEG files named by id in a "faces" folder inside the app's private files
 * directory. It returns a file URI for each saved face and can remove one face or all of them.
 */
package video.reface.apr.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

            class FaceImageStorage(context: Context) {

    private val dir = File(context.filesDir, "faces").apply {
        if (!exists()) mkdir()
    }

    private fun file(id: String) = File(dir, "$id.jpg")

    fun add(id: String, bitmap: Bitmap): Uri {
        val file = file(id)
        // Writing to the same id replaces the earlier file. Quality 90 is on JPEG's 0–100 scale.
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        }
        return Uri.fromFile(file)
    }

    fun delete(id: String) {
        file(id).delete()
    }

    fun deleteAll() {
        dir.listFiles()?.forEach {
            it.delete()
        }
    }
}
