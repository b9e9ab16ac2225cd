// A stand-in for the GPU video composer's custom placement (com.daasuu.gpuv), because the library is
// not served here: it only holds the values the app passes; the stand-in composer draws nothing.
package com.daasuu.gpuv.composer

class FillModeCustomItem(
    val scale: Float,
    val rotate: Float,
    val translateX: Float,
    val translateY: Float,
    val videoWidth: Int,
    val videoHeight: Int
)
