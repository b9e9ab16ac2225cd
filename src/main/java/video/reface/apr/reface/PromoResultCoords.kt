/*
 * Holds an integer x, y position and a width, but no height.
 */
package video.reface.apr.reface

data class PromoResultCoords(val x: Int, val y: Int, val width: Int)
