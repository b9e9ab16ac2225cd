/*
 * Wraps the SafetyNet attest Task in an RxJava Single that emits the JWS result string or an
 * error.
 */
package video.reface.apr.reface

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import io.reactivex.Single

class SafetyNetRx(private val context: Context, private val apiKey: String) {

    fun attest(nonce: ByteArray): Single<String> = Single.create<String> {
        // Single.create runs this block once per subscriber, so each subscription starts a new
        // attestation.
        SafetyNet.getClient(context).attest(nonce, apiKey)
            .addOnSuccessListener { response ->
                if (response?.jwsResult == null) {
                    // tryOnError drops the error if the subscriber has already disposed, rather
                    // than passing it to RxJavaPlugins.
                    it.tryOnError(Exception("safetyNet returned null"))
                } else {
                    it.onSuccess(response.jwsResult)
                }
            }
            .addOnFailureListener { err ->
                if (err is ApiException) {
                    // An error occurred while communicating with the service.
                    val error =
                        "Error: " + CommonStatusCodes.getStatusCodeString(err.statusCode) + ": " + err.message
                    // Wraps the ApiException in a message with its status code name and keeps it
                    // as the cause.
                    it.tryOnError(Exception(error, err))
                } else {
                    // A different, unknown type of error occurred.
                    it.tryOnError(err)
                }
            }
    }
}
