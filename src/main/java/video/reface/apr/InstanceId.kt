/*
 * Gives a stable per-install identifier, read from Prefs or created on first use.
 */
package video.reface.apr

import java.util.UUID

class InstanceId(internal var prefs: Prefs) {

    /**
     * On first access a missing id is replaced by a random UUID and written back to prefs, so
     * later InstanceId objects reuse it.
     */
    val id: String by lazy {
        var instanceId = prefs.instanceId
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString()
            prefs.instanceId = instanceId
        }
        instanceId
    }
}
