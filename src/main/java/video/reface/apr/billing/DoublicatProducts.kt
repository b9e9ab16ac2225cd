/*
 * Lists product identifier constants and groups them. Two identifiers make up the trial set and
 * one the one-time set; the remaining three belong to neither.
 */
package video.reface.apr.billing

object DoublicatProducts {
    const val SKU_BRO_WEEKLY_299 = "video.reface.apr.bro_weekly_299"
    const val SKU_BRO_WEEKLY_399 = "video.reface.apr.bro_weekly_399"
    const val SKU_BRO_MONTHLY_699 = "video.reface.apr.bro_monthly_699"
    const val SKU_BRO_ANNUAL_3999 = "video.reface.apr.bro_annual_3999"
    const val SKU_BRO_ANNUAL_50_OFF_1999 = "video.reface.apr.bro_annual_50off_1999"
    const val SKU_BRO_ONETIME_299 = "video.reface.apr.bro_onetime_299"

    val SKUS_WITH_TRIAL = setOf(SKU_BRO_ANNUAL_50_OFF_1999, SKU_BRO_WEEKLY_299)
    val SKUS_ONE_TIME = setOf(SKU_BRO_ONETIME_299)
}
