/*
 * Wraps RefaceApi for the app. Catalogue, tag and Tenor queries pass straight through. The calls
 * that create or change server data first run auth() and hand its Auth to the api call. Each
 * auth() subscription makes a new random nonce, then fetches the server's public key and a
 * SafetyNet attestation of that nonce in parallel, and Auth.make combines them. An image goes up
 * as JPEG bytes to a signed URL before the server is told about it, so addImage runs compress,
 * upload and authenticated registration in that order.
 */
package video.reface.apr.reface

import android.content.Context
import android.graphics.Bitmap
import android.provider.Settings
import android.util.Base64
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import video.reface.apr.FaceVersions
import video.reface.apr.data.Gif
import video.reface.apr.tenor.TenorSearchSuggestions
import video.reface.apr.tenor.TrendingGifs

/**
 * The backend as the app uses it: RefaceApi with the face versions from config, and the
 * authenticated calls signed with a SafetyNet attestation of a fresh nonce.
 */
class Reface(private val context: Context, faceVersions: FaceVersions) {

    companion object {
        private const val SAFETY_NET_API_KEY = "YOUR_SAFETY_NET_API_KEY"
    }

    /**
     * Built once per Reface from the config's image, promo and gif face versions; every call
     * through this object shares them.
     */
    private val api = RefaceApi(faceVersions.image, faceVersions.promo, faceVersions.gifs)
    private val safetyNet = SafetyNetRx(context, SAFETY_NET_API_KEY)

    /**
     * Each subscription draws a new nonce, fetches the server's public key and attests the nonce.
     */
    private fun auth(): Single<Auth> = Single.defer {
        // Single.defer runs this block per subscription, so every authenticated call, a
        // resubscription included, attests a different 32-byte nonce and never reuses one.
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // zip subscribes to both sources together and fails if either fails. Auth.make gets the
        // same nonce bytes that SafetyNet attested, Base64-encoded without line breaks.
        Singles.zip(api.getPublicKey(), safetyNet.attest(nonce)) { publicKey, jws ->
            Auth.make(Base64.encodeToString(nonce, Base64.NO_WRAP), jws, publicKey)
        }
    }

    /**
     * Puts the data to a signed URL from the server and emits that URL.
     */
    fun uploadFile(data: ByteArray, extension: String, mimeType: String): Single<String> =
        api.getSignedUrl(extension)
            .flatMap { url -> api.putFile(url, data, mimeType).toSingleDefault(url) }

    fun index(country: String?): Single<List<HomeModule<*>>> = api.index(country)

    fun indexCategoryPage(categoryId: Long, page: Int): Single<List<Gif>> =
        api.indexCategoryPage(categoryId, page)

    /**
     * The compression runs on the io scheduler, off the caller's thread, at JPEG quality 90.
     * Upload and auth() start only after it ends, and the server registers the image by its signed
     * URL, not by its bytes.
     */
    fun addImage(bitmap: Bitmap): Single<ImageInfo> = Single
        .fromCallable {
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                .toByteArray()
        }
        .subscribeOn(Schedulers.io())
        .flatMap { uploadFile(it, "jpg", "image/jpeg") }
        .flatMap { url -> auth().flatMap { api.addImage(url, it) } }

    /**
     * The calls from here to removeUserData each take a fresh auth() before the request, so each
     * one costs a key fetch and a SafetyNet attestation.
     */
    fun addVideo(url: String): Single<VideoInfo> = auth().flatMap { api.addVideo(url, it) }

    fun addTenorVideo(url: String, tenorId: String): Single<VideoInfo> =
        auth().flatMap { api.addTenorVideo(url, tenorId, it) }

    /**
     * Emits the URL of the swapped video.
     */
    fun swapVideo(
        videoId: String,
        facemapping: Map<String, Array<String>>,
        watermark: Boolean
    ): Single<String> = auth().flatMap { api.swapVideo(videoId, facemapping, watermark, it) }

    fun promo(faceId: String, promoId: Long): Single<PromoResult> =
        auth().flatMap { api.promo(faceId, promoId, it) }

    fun removeUserData(): Completable = auth().flatMapCompletable {
        // The device is identified by its Settings.Secure ANDROID_ID; a null id is sent as an
        // empty string.
        val ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        api.removeUserData(ssaid.orEmpty(), it)
    }

    fun faceVersions(faceIds: List<String>): Single<Map<String, List<String>>> =
        api.faceVersions(faceIds)

    /**
     * The tag, keyword and Tenor lookups below need no auth and go directly to the api.
     */
    fun tags(): Single<List<String>> = api.tagsList()

    fun videosByTag(tag: String): Single<List<Gif>> = api.tagVideos(tag)

    fun videosByKeyword(keyword: String): Single<List<Gif>> = api.keywordVideos(keyword)

    fun tenorGifsByTag(tag: String, position: String): Single<TrendingGifs> =
        api.tenorGifsByTag(tag, position)

    fun tenorTrendingGifs(position: String): Single<TrendingGifs> = api.tenorTrendingGifs(position)

    fun tenorSearchSuggestions(tag: String): Single<TenorSearchSuggestions> =
        api.tenorSearchSuggestions(tag)
}
