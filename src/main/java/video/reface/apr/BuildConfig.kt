/*
 * Constants for a release build with debugging off; the API and the video host both point at the
 * same local server on port 8787.
 */
package video.reface.apr

object BuildConfig {
    const val DEBUG = false
    const val BUILD_TYPE = "release"

    /** The backend that RefaceApi talks to: the stand-in server of stubs/backend on this machine. */
    const val API_BASE = "http://localhost:8787"

    /** The host of Config's default videos: the same stand-in server, which serves /data/inputs. */
    const val CDN_BASE = "http://localhost:8787"
}
