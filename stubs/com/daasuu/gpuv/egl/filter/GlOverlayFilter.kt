// A stand-in for the GPU video composer's overlay filter (com.daasuu.gpuv), because the library is
// not served here and a GPU renderer is not rebuilt: subclasses draw their overlay on a Canvas in
// drawCanvas, which the stand-in composer never calls.
package com.daasuu.gpuv.egl.filter

import android.graphics.Canvas

abstract class GlOverlayFilter : GlFilter() {
    protected abstract fun drawCanvas(canvas: Canvas)
}
