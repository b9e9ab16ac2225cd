// A stand-in for Google Play services' SafetyNet client, because these machines have no Play
// services to attest the device: it answers at once with an unsigned JWS whose payload carries
// the nonce, as the stand-in backend expects.
package com.google.android.gms.safetynet

import android.content.Context

object SafetyNet {
    @JvmStatic
    fun getClient(context: Context): SafetyNetClient = SafetyNetClient(context)
}
