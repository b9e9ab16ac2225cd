// Stand-in for io.live4.billy.Security, because no registry serves that library. It does the real
// check: the signed purchase data must carry a valid SHA1withRSA signature under the app's
// base64-encoded X.509 RSA public key.
package io.live4.billy

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object Security {
    /**
     * False for a signature that doesn't match, and for a key or signature that can't be read.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean =
        try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
}
