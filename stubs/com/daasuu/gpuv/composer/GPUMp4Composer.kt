// A stand-in for the GPU video composer (com.daasuu.gpuv), because the library is not served by the
// package registries here and a GPU renderer is not rebuilt: start() copies the source video to the
// destination on a worker thread, without drawing the filters or applying the size and fill mode,
// and reports completion, failure or cancellation to the listener.
package com.daasuu.gpuv.composer

import com.daasuu.gpuv.egl.filter.GlFilter
import java.io.File

class GPUMp4Composer(private val srcPath: String, private val destPath: String) {

    interface Listener {
        fun onProgress(progress: Double)
        fun onCompleted()
        fun onCanceled()
        fun onFailed(exception: Exception)
    }

    private var listener: Listener? = null

    @Volatile
    private var canceled = false

    fun size(width: Int, height: Int) = this

    fun fillMode(fillMode: FillMode) = this

    fun customFillMode(item: FillModeCustomItem) = this

    fun filter(filter: GlFilter) = this

    fun listener(listener: Listener) = apply { this.listener = listener }

    fun start() = apply {
        Thread {
            try {
                File(srcPath).copyTo(File(destPath), overwrite = true)
                if (canceled) listener?.onCanceled() else {
                    listener?.onProgress(1.0)
                    listener?.onCompleted()
                }
            } catch (e: Exception) {
                listener?.onFailed(e)
            }
        }.start()
    }

    fun cancel() {
        canceled = true
    }
}
