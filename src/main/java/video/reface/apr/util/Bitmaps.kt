/*
 * Decodes camera JPEGs and gallery images into upright bitmaps, and loads remote images as Rx
 * Singles. Both decoders read the EXIF orientation through exifDegrees. They then pass the bitmap,
 * a scale and the angle to transformed, which builds one matrix and makes at most one new bitmap.
 * decodeScaled opens the URI three times, because each read uses up its stream: once for the
 * bounds, once for the pixels and once for the EXIF tag.
 */
package video.reface.apr.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.squareup.picasso.Picasso
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Maps the orientation tag to a clockwise angle. Mirrored and transposed orientations, and a
 * missing tag, all count as 0.
 */
private fun exifDegrees(stream: InputStream): Int =
    when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

/**
 * Scales, then turns upright by the EXIF rotation, then mirrors if asked. The source is recycled
 * when a new bitmap is made.
 */
private fun Bitmap.transformed(scale: Float, degrees: Int, flipHorizontally: Boolean): Bitmap {
    // Order matters: rotation is applied after scaling and the mirror last, so the flip is about
    // the vertical axis of the upright image.
    val matrix = Matrix().apply {
        postScale(scale, scale)
        postRotate(degrees.toFloat())
        if (flipHorizontally) postScale(-1f, 1f)
    }
    // Scale 1, angle 0 and no flip leave the bitmap as it is, with no copy and no recycle.
    if (matrix.isIdentity) return this
    // createBitmap may hand back the source itself, so the source is recycled only when a
    // different bitmap came back.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true).also { if (it !== this) recycle() }
}

/**
 * Decodes a camera JPEG upright, mirrored for the front camera so it looks like the preview.
 */
fun ByteArray.decodeJpeg(flipHorizontally: Boolean = false): Bitmap {
    val bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: throw IOException("cannot decode jpeg")
    // The bytes are read a second time, as a stream, because decodeByteArray does not report the
    // orientation.
    return bitmap.transformed(1f, exifDegrees(inputStream()), flipHorizontally)
}

/**
 * Decodes an image upright with its longer side at most maxSize pixels.
 */
fun decodeScaled(resolver: ContentResolver, uri: Uri, maxSize: Int): Bitmap {
    fun open() = resolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    // Power-of-two subsampling while the result stays at least maxSize, then exact scaling.
    var sampleSize = 1
    // E.g. a 4000x3000 image with maxSize 1000: 4000/2=2000 and 4000/4=1000 both hold, 4000/8=500
    // stops the loop, so sampleSize is 4 and the decode is 1000x750.
    while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) sampleSize *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val bitmap = open().use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("cannot decode $uri")
    // A decode still larger than maxSize is shrunk exactly, e.g. 1500 wide at maxSize 1000 gives
    // scale 2/3. min(1f, …) never enlarges a smaller image.
    val scale = min(1f, maxSize.toFloat() / max(bitmap.width, bitmap.height))
    return bitmap.transformed(scale, open().use { exifDegrees(it) }, false)
}

/**
 * Loads through Picasso, so repeated loads of the same url come from its cache.
 */
fun cachedBitmap(url: String): Single<Bitmap> =
    Single.fromCallable { Picasso.get().load(url).get() }.subscribeOn(Schedulers.io())
