/*
 * Pairs a face id with the id of a promo.
 */
package video.reface.apr.reface

data class PromoRequest(val face_id: String, val promo_id: Long)
