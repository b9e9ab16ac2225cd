// A stand-in for the GPU video composer's filter base (com.daasuu.gpuv), because the library is not
// served here and a GPU renderer is not rebuilt: it draws nothing.
package com.daasuu.gpuv.egl.filter

open class GlFilter
