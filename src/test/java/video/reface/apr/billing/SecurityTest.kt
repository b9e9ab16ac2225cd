/*
 * Checks Security.verifyPurchase with a freshly generated 2048-bit RSA key pair. The public key is
 * Base64 of its X.509 encoding, and the signature is SHA1withRSA over the UTF-8 bytes of the data,
 * also Base64. The one valid triple must verify. Changed data, a non-Base64 signature and a key
 * string that does not decode to a key must each return false rather than throw.
 */
package video.reface.apr.billing

import io.live4.billy.Security
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SecurityTest {

    @Test
    fun acceptsAValidSignatureAndRejectsBadOnes() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        val data = """{"productId":"video.reface.apr.bro_weekly_299","purchaseState":0}"""
        val signature = Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            sign()
        })

        assertTrue(Security.verifyPurchase(publicKey, data, signature))
        // Turning purchaseState 0 into 4 changes the signed bytes, so the same signature no longer
        // matches.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("0}", "4}"), signature))
        assertFalse(Security.verifyPurchase(publicKey, data, "not a signature"))
        // A key string that does not decode to an RSA key must give false.
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature))
    }
}
