/*
 * Holds a shared constant key string for promo identifiers.
 */
package video.reface.apr.promo

const val PROMO_ID = "video.reface.apr.PROMO_ID"
