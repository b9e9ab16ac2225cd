package video.reface.apr.util

/**
 * A response whose status is not 2xx: the status code and the response body as text.
 */
class HttpException(val code: Int, val body: String) : Exception("HTTP $code: $body")
