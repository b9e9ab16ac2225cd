// A stand-in for Google Play services' SafetyNetClient (see SafetyNet.kt): attest answers a JWS
// with "alg":"none", an empty signature and a payload holding the Base64 nonce and passing
// integrity verdicts.
package com.google.android.gms.safetynet

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class SafetyNetClient internal constructor(private val context: Context) {

    fun attest(nonce: ByteArray, apiKey: String): Task<SafetyNetApi.AttestationResponse> {
        val header = JSONObject().put("alg", "none")
        val payload = JSONObject()
            .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            .put("timestampMs", System.currentTimeMillis())
            .put("apkPackageName", context.packageName)
            .put("ctsProfileMatch", true)
            .put("basicIntegrity", true)
        val jws = part(header) + "." + part(payload) + "."
        return Tasks.forResult(SafetyNetApi.AttestationResponse(jws))
    }

    private fun part(json: JSONObject): String = Base64.encodeToString(
        json.toString().toByteArray(),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )
}
