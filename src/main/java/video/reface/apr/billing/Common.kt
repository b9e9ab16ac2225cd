/*
 * Defines PREVIOUS_SCREEN, matching the previous_screen key used in analytics events.
 */
package video.reface.apr.billing

const val PREVIOUS_SCREEN = "previous_screen"
