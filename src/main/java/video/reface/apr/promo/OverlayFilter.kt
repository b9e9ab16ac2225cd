/*
 * Draws a fixed bitmap onto each overlay canvas, offset by x and y through a translation matrix.
 */
package video.reface.apr.promo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

import com.daasuu.gpuv.egl.filter.GlOverlayFilter

class OverlayFilter(
    private val bitmap: Bitmap,
    private val x: Float,
    private val y: Float
) : GlOverlayFilter() {
    /**
     * Built once, so every frame reuses the same translation.
     */
    private var matrix = Matrix().apply { postTranslate(x, y) }

    override fun drawCanvas(canvas: Canvas) {
        canvas.drawBitmap(bitmap, matrix, null)
    }
}
