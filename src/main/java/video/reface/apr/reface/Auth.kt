/*
 * Builds the two auth header values from a nonce, a response string and a Base64 X.509 RSA public
 * key. The response is encrypted with a new AES key and IV. The nonce, that key and the IV are
 * encrypted with the RSA key. toHeaders then sends both Base64 results as two custom headers.
 */
package video.reface.apr.reface

import android.util.Base64
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

import okhttp3.Headers
import video.reface.apr.util.breadcrumb

data class Auth(val id1: String, val id2: String) {

    fun toHeaders(): Headers = Headers.headersOf(
        "x-reface-auth-id1", id1,
        "x-reface-auth-id2", id2
    )

    companion object {
        private val TAG: String = Auth::class.java.simpleName
        private fun fromBase64(string: String): ByteArray = Base64.decode(string, Base64.NO_WRAP)
        private fun toBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        fun make(nonce: String, response: String, publicKeyBase64: String) =
            run {
                val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                val aesKeyBase64 = toBase64(aesKey.encoded)
                val aesCipher = Cipher.getInstance("AES/CFB8/NoPadding")
                // CFB8 takes a 16-byte IV, drawn fresh on each call; the receiver gets it inside
                // id1, which it needs to decrypt id2.
                val ivSpec = IvParameterSpec(ByteArray(16).also { SecureRandom().nextBytes(it) })
                val ivBase64 = toBase64(ivSpec.iv)
                aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec)
                val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    X509EncodedKeySpec(fromBase64(publicKeyBase64))
                )
                rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey)
                // Joins three values with colons; the two Base64 parts never contain one, so the
                // fields split cleanly if the nonce has none.
                val id1 = toBase64(
                    rsaCipher.doFinal(
                        "$nonce:$aesKeyBase64:$ivBase64".toByteArray()
                    )
                )

                val id2 = toBase64(
                    aesCipher.doFinal(
                        response.toByteArray()
                    )
                )

                Auth(id1, id2).also {
                    // Logs only the lengths of the two values, not their contents.
                    breadcrumb(javaClass.simpleName, "id1=${it.id1.length} id2=${it.id2.length}")
                }
            }
    }
}
