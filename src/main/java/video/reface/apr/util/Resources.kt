/*
 * Converts dp to pixels, builds android.resource URIs for resources and returns the directory for
 * result videos, each with an overload on a Context or Resources receiver.
 */
package video.reface.apr.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt
import video.reface.apr.R

/**
 * E.g. 15dp at density 2.75 is 41.25, which rounds to 41px; roundToInt rounds to the nearest value
 * instead of truncating.
 */
fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Int) = dpToPx(this, dp)

/**
 * android.resource://package/type/name, e.g. android.resource://video.reface.apr/drawable/add_face.
 */
@JvmName("resourcesGetUri")
fun Resources.getUri(resId: Int): Uri = Uri.Builder()
    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    .authority(getResourcePackageName(resId))
    .appendPath(getResourceTypeName(resId))
    .appendPath(getResourceEntryName(resId))
    .build()

fun getUri(resources: Resources, resId: Int) = resources.getUri(resId)

/**
 * android.resource://package/id, for callers that have no Resources at hand.
 */
fun getAnyResourceUri(resId: Int): Uri =
    Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${R::class.java.name.substringBeforeLast('.')}/$resId")

/**
 * Where result videos are written; created on first use.
 */
fun videoDir(context: Context): File = File(context.filesDir, "videos").apply { mkdirs() }

/**
 * Renamed for the same clash; both forms call mkdirs, which does nothing if the directory exists.
 */
@JvmName("contextVideoDir")
fun Context.videoDir() = videoDir(this)
