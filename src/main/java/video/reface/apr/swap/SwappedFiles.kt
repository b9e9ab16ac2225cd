/*
 * Groups three deferred file results, each a `Single` that yields a `File` when subscribed.
 */
package video.reface.apr.swap

import io.reactivex.Single
import java.io.File

data class SwappedFiles(
    val mp4: Single<File>,
    val mp4Story: Single<File>,
    val gif: Single<File>
)
