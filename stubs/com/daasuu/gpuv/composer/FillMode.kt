// A stand-in for the GPU video composer's fill modes (com.daasuu.gpuv), because the library is not
// served here: the modes the app names.
package com.daasuu.gpuv.composer

enum class FillMode {
    CUSTOM,
    PRESERVE_ASPECT_CROP
}
