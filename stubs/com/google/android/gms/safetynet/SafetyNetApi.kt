// A stand-in for Google Play services' SafetyNetApi (see SafetyNet.kt): only the attestation
// response that SafetyNetClient.attest hands back.
package com.google.android.gms.safetynet

interface SafetyNetApi {
    class AttestationResponse(val jwsResult: String?)
}
