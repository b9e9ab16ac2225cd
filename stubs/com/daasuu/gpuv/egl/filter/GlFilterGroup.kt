// A stand-in for the GPU video composer's filter group (com.daasuu.gpuv), because the library is not
// served here: it only holds the filters, in drawing order.
package com.daasuu.gpuv.egl.filter

class GlFilterGroup(vararg val filters: GlFilter) : GlFilter()
