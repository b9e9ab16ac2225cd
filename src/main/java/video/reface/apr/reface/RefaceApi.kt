/*
 * Wraps the backend's HTTP endpoints as RxJava Singles and Completables. Each method builds a URL
 * from the build-config base, sends it through one shared RxHttp on the io scheduler and parses
 * the JSON reply with the shared Gson. Most methods then pass failures through mapRefaceErrors,
 * which turns HttpException status codes into typed exceptions. putFile, getPublicKey and
 * getSignedUrl skip that step and surface raw errors. Face-processing endpoints put one of the
 * three constructor version strings into their path.
 */
package video.reface.apr.reface

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import video.reface.apr.BuildConfig
import video.reface.apr.data.Gif
import video.reface.apr.tenor.TenorSearchSuggestions
import video.reface.apr.tenor.TrendingGifs
import video.reface.apr.util.HttpException
import video.reface.apr.util.RxHttp
import java.util.Locale

/**
 * The version strings become a path segment under base: imageTargetFaceVersion for addImage,
 * promoTargetFaceVersion for promo, and swapTargetFaceVersion for addVideo, addTenorVideo and
 * swapVideo.
 */
class RefaceApi(
    val imageTargetFaceVersion: String,
    val promoTargetFaceVersion: String,
    val swapTargetFaceVersion: String
) {

    private val base = "${BuildConfig.API_BASE}/api/core"
    /**
     * Endpoints that need no face version go under this v1 prefix.
     */
    private val baseV1 = "${BuildConfig.API_BASE}/api/core/v1"
    private val http = RxHttp()
    /**
     * The custom deserializer lets index() parse a polymorphic List<HomeModule<*>>.
     * mapRefaceErrors also uses this instance to read 412 bodies.
     */
    internal val gson = GsonBuilder()
        .registerTypeAdapter(HomeModule::class.java, HomeModuleDeserializer())
        .create()

    /**
     * Reified T lets the anonymous TypeToken capture the full generic type, such as List<ApiGif>.
     * A plain Class object would lose the element type.
     */
    private inline fun <reified T> fromJson(json: String): T {
        return gson.fromJson(json, object : TypeToken<T>() {}.type)
    }

    /**
     * Only HttpException is replaced, and other errors such as JSON parse failures pass through
     * unchanged. The operator covers every step upstream of where it is chained, so maps placed
     * after it are not covered.
     */
    private fun <T> Single<T>.mapRefaceErrors(): Single<T> {
        return onErrorResumeNext {
            val ex = if (it is HttpException) mapRefaceErrors(it) else it
            Single.error(ex)
        }
    }

    /**
     * Maps a status code to a typed exception. Codes not listed return the original HttpException.
     */
    private fun mapRefaceErrors(e: HttpException): Exception {
        return when (e.code) {
            400 -> {
                // A bad-request body may carry another status as "NNN: message"
                val clean = e.body.replace("^\"|\"$".toRegex(), "")
                // The body needs three digits and a colon after its quotes are stripped. For
                // example, "\"401: quota\"" becomes "401: quota", which gives code 401 and message
                // "quota". The recursive call then returns SwapsQuotaException. substring(5) skips
                // the "NNN: " prefix, including one character after the colon.
                if (clean.matches("^\\d\\d\\d:.*".toRegex())) {
                    val code = clean.substring(0..2).toInt()
                    val msg = clean.substring(5)
                    mapRefaceErrors(HttpException(code, msg))
                } else {
                    // A 400 with no embedded status keeps its original exception.
                    e
                }
            }
            401 -> SwapsQuotaException()
            403 -> SafetyNetNegativeException()
            412 -> {
                // The 412 body carries a numeric error code. Codes 0, 1 and 2 pick specific
                // exceptions, and any other code falls back to NoFaceException.
                val response: AddImage412 = gson.fromJson(e.body, object : TypeToken<AddImage412>() {}.type)
                when (response.error.code) {
                    0 -> NoFaceException()
                    1 -> BadPhotoQualityException()
                    2 -> TooManyFacesException()
                    else -> NoFaceException()
                }
            }
            426 -> {
                UpdateRequiredException()
            }
            459 -> {
                TooManyPersonsInFrameException()
            }
            503 -> {
                // A 503 becomes AddNewFaceException only when the body contains that phrase.
                // Otherwise the original exception is kept. This is the same result as the
                // unconditional 457 case.
                return if (e.body.contains("add a new face")) AddNewFaceException() else e
            }
            456 -> VideoFileIsTooLargeException()
            457 -> AddNewFaceException()
            451 -> UnableToDecodeException()
            452 -> ZeroVideoException()
            453 -> VideoTooShortException()
            454 -> VideoTooLongException()
            else -> e
        }
    }

    /**
     * PUTs raw bytes to a caller-supplied URL. If mimeType cannot be parsed, OkHttp sends the body
     * with no content type. The response body is dropped, and errors are not mapped.
     */
    fun putFile(url: String, data: ByteArray, mimeType: String): Completable = http
        .send(Request.Builder().url(url).put(data.toRequestBody(mimeType.toMediaTypeOrNull()))
            .build())
        .subscribeOn(Schedulers.io())
        .ignoreElement()

    /**
     * Returns the response body as a raw string, without parsing.
     */
    fun getPublicKey(): Single<String> = http
        .get("$baseV1/get-public-key")
        .subscribeOn(Schedulers.io())

    /**
     * The extension goes into the query string as is, without URL encoding.
     */
    fun getSignedUrl(extension: String): Single<String> {

        return http
            .get("$baseV1/getsignedurl?extension=$extension")
            .subscribeOn(Schedulers.io())
    }

    /**
     * Wrapping the chain in run lets mapRefaceErrors cover the request and both maps. The request
     * always sends 0f, 15f and false alongside the URL.
     */
    fun addVideo(url: String, auth: Auth):
            Single<VideoInfo> = run {
        http
            .post(
                "$base/$swapTargetFaceVersion/addvideo",
                auth.toHeaders(),
                gson.toJson(AddVideoRequest(url, 0f, 15f, false))
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<AddVideoResponse>(it) }
            .map { it.videoInfo }
    }.mapRefaceErrors()

    /**
     * Same flow as addVideo, but sends the tenorId to the tenor-specific path.
     */
    fun addTenorVideo(url: String, tenorId: String, auth: Auth):
            Single<VideoInfo> = run {
        http
            .post(
                "$base/$swapTargetFaceVersion/tenor/addvideo",
                auth.toHeaders(),
                gson.toJson(AddTenorVideoRequest(url, tenorId))
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<AddVideoResponse>(it) }
            .map { it.videoInfo }
    }.mapRefaceErrors()

    /**
     * The keyword is used directly as a v1 path segment. Errors are mapped before ApiGif is
     * converted to Gif.
     */
    fun keywordVideos(keyword: String): Single<List<Gif>> {
        return http
            .get("$baseV1/$keyword")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map { gif -> gif.toGif() } }

    }

    fun tagVideos(tag: String): Single<List<Gif>> {
        return http
            .get("$baseV1/videos/$tag")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map { gif -> gif.toGif() } }
    }

    /**
     * Sends no auth headers, only a JSON body of the form {"face_ids": [...]}. The reply is parsed
     * as a map from string to string list.
     */
    fun faceVersions(faceIds: List<String>): Single<Map<String, List<String>>> {
        val request = mapOf("face_ids" to faceIds)
        return http
            .post(
                "$baseV1/faceversions",
                null,
                gson.toJson(request)
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<Map<String, List<String>>>(it) }
            .mapRefaceErrors()
    }

    fun tagsList(): Single<List<String>> {
        return http
            .get("$baseV1/tag-list")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<String>>(it) }
            .mapRefaceErrors()
    }

    /**
     * position is the pos query value used for paging. The tag is not URL encoded.
     */
    fun tenorGifsByTag(tag: String, position: String): Single<TrendingGifs> {
        return http
            .get("$baseV1/tenor/search?q=$tag&key=YOUR_TENOR_API_KEY&pos=$position")
            .subscribeOn(Schedulers.io())
            .map { fromJson<TrendingGifs>(it) }
            .mapRefaceErrors()
    }

    fun tenorTrendingGifs(position: String): Single<TrendingGifs> {
        return http
            .get("$baseV1/tenor/trending?key=YOUR_TENOR_API_KEY&pos=$position")
            .subscribeOn(Schedulers.io())
            .map { fromJson<TrendingGifs>(it) }
            .mapRefaceErrors()
    }

    /**
     * Same query building as tenorGifsByTag, without a position.
     */
    fun tenorSearchSuggestions(tag: String): Single<TenorSearchSuggestions> {
        return http
            .get("$baseV1/tenor/search_suggestions?q=$tag&key=YOUR_TENOR_API_KEY")
            .subscribeOn(Schedulers.io())
            .map { fromJson<TenorSearchSuggestions>(it) }
            .mapRefaceErrors()
    }

    /**
     * Only the video_path of the swap response reaches the caller.
     */
    fun swapVideo(
        videoId: String,
        facemapping: Map<String, Array<String>>,
        watermark: Boolean,
        auth: Auth
    ): Single<String> {
        return http
            .post(
                "$base/$swapTargetFaceVersion/swapvideo",
                auth.toHeaders(),
                gson.toJson(
                    SwapVideoRequest(
                        videoId,
                        facemapping,
                        watermark
                    )
                )
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<SwapVideoResponse>(it) }
            .map { it.videoInfo.video_path }
            .mapRefaceErrors()
    }

    /**
     * Always reports the platform as "android" together with the given ssaid. On success the
     * response body is discarded.
     */
    fun removeUserData(ssaid: String, auth: Auth): Completable {
        return http
            .post(
                "$baseV1/remove-user-data",
                auth.toHeaders(),
                gson.toJson(RemoveUserDataRequest("android", ssaid))
            )
            .subscribeOn(Schedulers.io())
            .mapRefaceErrors()
            .ignoreElement()
    }

    fun promo(
        faceId: String,
        promoId: Long,
        auth: Auth
    ): Single<PromoResult> {
        return http
            .post(
                "$base/$promoTargetFaceVersion/promo/who-am-i",
                auth.toHeaders(),
                gson.toJson(PromoRequest(faceId, promoId))
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<PromoResult>(it) }
            .mapRefaceErrors()
    }

    /**
     * The constructor arguments are in a different order from these parameters, with purchases
     * second. Check the positions when editing either side.
     */
    fun registerInstance(
        applicationId: String,
        appsflyerId: String,
        instanceId: String,
        intercomId: String,
        gaid: String,
        purchases: List<UserInstanceRegistrationRequestPurchase>,
        auth: Auth
    ): Single<UserInstanceRegistrationResponse> {
        return http
            .post(
                "$baseV1/mobileHello",
                auth.toHeaders(),
                gson.toJson(
                    UserInstanceRegistrationRequest(
                        applicationId,
                        purchases,
                        appsflyerId,
                        instanceId,
                        intercomId,
                        gaid
                    )
                )
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<UserInstanceRegistrationResponse>(it) }
            .mapRefaceErrors()
    }

    /**
     * A null country adds no query. "US" becomes "?locale=us", and Locale.US keeps the lowercasing
     * independent of the device locale.
     */
    fun index(country: String?): Single<List<HomeModule<*>>> {
        return http
            .get(
                "$baseV1/index/layout" + country?.let {
                    "?locale=${it.lowercase(Locale.US)}"
                }.orEmpty()
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<HomeModule<*>>>(it) }
            .mapRefaceErrors()
    }

    fun indexCategoryPage(categoryId: Long, page: Int): Single<List<Gif>> {
        // The page number is sent as the p query parameter.
        return http
            .get("$baseV1/index/$categoryId" + "?p=$page")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map { gif -> gif.toGif() } }
    }

    fun auditorial(): Single<List<Auditorial>> {
        return http
            .get("$baseV1/auditorial")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<Auditorial>>(it) }
            .mapRefaceErrors()
    }

    /**
     * Uses the same ApiGif-to-Gif conversion as the other video lists, applied after error
     * mapping.
     */
    fun auditorialVideos(auditorialId: Long): Single<List<Gif>> {
        return http
            .get("$baseV1/auditorial/$auditorialId/videos")
            .subscribeOn(Schedulers.io())
            .map { fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map { gif -> gif.toGif() } }
    }

    /**
     * Sends the image URL under imageTargetFaceVersion. A 412 reply here is what feeds the
     * face-count and quality exceptions above.
     */
    fun addImage(url: String, auth: Auth): Single<ImageInfo> {
        return http
            .post(
                "$base/$imageTargetFaceVersion/addimage",
                auth.toHeaders(),
                gson.toJson(AddImageRequest(url))
            )
            .subscribeOn(Schedulers.io())
            .map { fromJson<AddImageResponse>(it) }
            .map { it.imageInfo }
            .mapRefaceErrors()
    }
}
