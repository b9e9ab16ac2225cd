/*
 * Every request passes through call. It runs a blocking OkHttp execute inside Single.create on the
 * io scheduler and turns a non-2xx status into HttpException. Otherwise it converts the body with
 * the given reader: string for get, post and send, bytes for getBytes. All RxHttp instances share
 * the one OkHttpClient in the companion.
 */
package video.reface.apr.util

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * OkHttp calls as Singles on the io scheduler. A response that is not 2xx fails with
 * HttpException carrying its code and body.
 */
class RxHttp {

    fun get(url: String): Single<String> = send(Request.Builder().url(url).build())

    /**
     * With null headers the builder keeps its own. Given headers replace any that were set on the
     * builder before.
     */
    fun post(url: String, headers: Headers?, body: String): Single<String> {
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON))
        if (headers != null) request.headers(headers)
        return send(request.build())
    }

    fun send(request: Request): Single<String> = call(request) { it.string() }

    fun getBytes(url: String): Single<ByteArray> =
        call(Request.Builder().url(url).build()) { it.bytes() }

    private fun <T : Any> call(request: Request, read: (ResponseBody) -> T): Single<T> =
        Single.create<T> { emitter ->
            val call = client.newCall(request)
            // Disposing cancels the call; its failure is then dropped by tryOnError.
            emitter.setCancellable { call.cancel() }
            try {
                // use closes the response on every path, including when read or the HttpException
                // throws.
                call.execute().use { response ->
                    val body = response.body ?: throw IOException("no response body")
                    if (!response.isSuccessful) {
                        // The error body is read as text into the exception before the response is
                        // closed.
                        throw HttpException(response.code, body.string())
                    }
                    emitter.onSuccess(read(body))
                }
            } catch (e: Exception) {
                // Any exception, whether from the network, the status check or read, ends the
                // Single with that error.
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        // One client for all instances means they share OkHttp's connection pool and threads.
        private val client = OkHttpClient()
    }
}
