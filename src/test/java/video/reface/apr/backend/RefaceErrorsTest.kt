/*
 * Checks how RefaceApi turns HTTP error statuses into typed exceptions. A JDK HttpServer on port
 * 8787 answers every path with whatever the status and body fields hold. The test loops over cases
 * and sets those fields before each tagsList call. The handler reads the fields at request time,
 * so each assignment must come before the call it is meant for. The server starts when the test
 * instance is built, and stop frees the port so the next instance can bind it again.
 */
package video.reface.apr.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.reface.apr.reface.AddNewFaceException
import video.reface.apr.reface.BadPhotoQualityException
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.RefaceApi
import video.reface.apr.reface.SafetyNetNegativeException
import video.reface.apr.reface.SwapsQuotaException
import video.reface.apr.reface.TooManyFacesException
import video.reface.apr.reface.TooManyPersonsInFrameException
import video.reface.apr.reface.UnableToDecodeException
import video.reface.apr.reface.UpdateRequiredException
import video.reface.apr.reface.VideoFileIsTooLargeException
import video.reface.apr.reface.VideoTooLongException
import video.reface.apr.reface.VideoTooShortException
import video.reface.apr.reface.ZeroVideoException
import video.reface.apr.util.HttpException

/** RefaceApi's error mapping, fed each status by a server on the backend's address. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RefaceErrorsTest {

    /**
     * Read by the handler on every request and overwritten by the loop for each case, so only one
     * request may be in flight at a time.
     */
    private var status = 200
    private var body = ""

    private val server = HttpServer.create(InetSocketAddress(8787), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // A response length of -1 tells HttpServer that no body follows. Passing 0 would
            // select chunked encoding instead.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // use closes the response stream, which completes the exchange and lets the client's
            // call finish.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Builds the JSON body a 412 carries, where the inner code picks the face exception. For
     * example, face412(2) gives code 2, which maps to TooManyFacesException.
     */
    private fun face412(code: Int) = """{"error":{"code":$code,"message":"face"}}"""

    @Test
    fun statusesMapToTheirExceptions() {
        // Each triple holds a status, a body and the expected exception class. Statuses 455 and
        // 458 have no mapping of their own and come out as plain HttpException. The last case
        // shows a 400 whose body is the JSON string "456: file too large" still mapping by its
        // leading number.
        val cases = listOf(
            Triple(401, "", SwapsQuotaException::class),
            Triple(403, "", SafetyNetNegativeException::class),
            Triple(412, face412(0), NoFaceException::class),
            Triple(412, face412(1), BadPhotoQualityException::class),
            Triple(412, face412(2), TooManyFacesException::class),
            Triple(426, "", UpdateRequiredException::class),
            Triple(451, "", UnableToDecodeException::class),
            Triple(452, "", ZeroVideoException::class),
            Triple(453, "", VideoTooShortException::class),
            Triple(454, "", VideoTooLongException::class),
            Triple(455, "", HttpException::class),
            Triple(456, "", VideoFileIsTooLargeException::class),
            Triple(457, "", AddNewFaceException::class),
            Triple(458, "", HttpException::class),
            Triple(459, "", TooManyPersonsInFrameException::class),
            Triple(400, "\"456: file too large\"", VideoFileIsTooLargeException::class)
        )
        // One client serves every case; only the server's answers change between iterations.
        val api = RefaceApi("v1", "v1", "v1")
        for ((code, text, expected) in cases) {
            status = code
            body = text
            // test() subscribes, and awaitDone waits up to 10 seconds for a terminal event, so a
            // hung call fails instead of blocking the run.
            val errors = api.tagsList().test().awaitDone(10, TimeUnit.SECONDS).errors()
            // single() also fails when no error arrived or more than one did. The message names
            // the status and body so the failing case can be found.
            assertEquals("status $code $text", expected, errors.single()::class)
        }
    }
}
