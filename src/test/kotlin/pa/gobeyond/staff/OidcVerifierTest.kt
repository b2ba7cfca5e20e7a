/*
 * Unit tests of OidcVerifier.verify with tokens built locally. A JWKS is assembled from RSA key
 * pairs, and token() signs the base64url header and claims with SHA256withRSA. verify() passes the
 * fixed issuer, the audience "app", a nonce, an optional subject, a fixed clock and an access
 * token. A well-formed token returns its claims. Each refusal case breaks one rule and expects the
 * IllegalArgumentException message for that rule.
 */
package pa.gobeyond.staff

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OidcVerifierTest {
    private val issuer = "https://identity.example/realms/company"
    /**
     * The clock in epoch seconds; the claims put iat at now and exp 300 seconds later.
     */
    private val now = 1_800_000_000L
    private val base64 = Base64.getUrlEncoder().withoutPadding()
    /**
     * A 2048-bit pair shared by the default token and the default JWKS.
     */
    private val key = rsa(2048)

    private fun rsa(bits: Int) = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    /**
     * Every key gets kid k1, so a JWKS with two keys is ambiguous for the token's kid.
     */
    private fun jwks(vararg keys: KeyPair) = JSONObject().put("keys", JSONArray(keys.map {
        val public = it.public as RSAPublicKey
        // BigInteger.toByteArray is signed big-endian, so the modulus may carry a leading zero
        // byte.
        JSONObject().put("kid", "k1").put("kty", "RSA").put("n", base64.encodeToString(public.modulus.toByteArray()))
            .put("e", base64.encodeToString(public.publicExponent.toByteArray()))
    }))

    private fun header() = JSONObject().put("alg", "RS256").put("kid", "k1")

    private fun claims() = JSONObject().put("iss", issuer).put("sub", "user-1").put("aud", "app").put("iat", now)
        .put("exp", now + 300).put("nonce", "n")
        .put("at_hash", base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("access".toByteArray()).copyOf(16)))

    private fun token(claims: JSONObject = claims(), header: JSONObject = header(), signer: KeyPair = key): String {
        val content = base64.encodeToString(header.toString().toByteArray()) + "." + base64.encodeToString(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signer.private); update(content.toByteArray()) }.sign()
        return content + "." + base64.encodeToString(signature)
    }

    /**
     * nonce "n" and a null subject describe a first sign-in; a null nonce with a subject describes
     * a refresh.
     */
    private fun verify(token: String, keys: JSONObject = jwks(key), nonce: String? = "n", subject: String? = null, access: String = "access") =
        OidcVerifier.verify(token, keys, issuer, "app", nonce, subject, now, access)

    @Test fun aValidTokenPasses() = assertEquals("user-1", verify(token()).getString("sub"))

    @Test fun tokensThatBreakARuleAreRefused() {
        // Header, payload and signature, used to pair a changed payload with the old signature.
        val parts = token().split('.')
        val weak = rsa(1024)
        val refusals = listOf<Pair<String, () -> Any>>(
            "ID token signature is invalid." to { verify(parts[0] + "." + base64.encodeToString(claims().put("sub", "other").toString().toByteArray()) + "." + parts[2]) },
            "Unsupported ID token algorithm." to { verify(token(header = header().put("alg", "HS256"))) },
            "Unsupported ID token algorithm." to { verify(token(header = header().put("crit", JSONArray().put("exp")))) },
            "Identity signing key is unavailable or ambiguous." to { verify(token(header = header().put("kid", "k2"))) },
            "Identity signing key is unavailable or ambiguous." to { verify(token(), jwks(key, rsa(2048))) },
            "Identity signing key is too weak." to { verify(token(signer = weak), jwks(weak)) },
            "Identity issuer or subject mismatch." to { verify(token(claims().put("iss", "https://other.example"))) },
            "ID token audience mismatch." to { verify(token(claims().put("aud", "other"))) },
            "ID token audience mismatch." to { verify(token(claims().put("aud", JSONArray().put("app").put("other")))) },
            "ID token expired or not yet valid." to { verify(token(claims().put("exp", now))) },
            "ID token expired or not yet valid." to { verify(token(claims().put("iat", now + 61))) },
            "Sign-in nonce mismatch." to { verify(token(), nonce = "other") },
            "Refreshed identity changed." to { verify(token(), nonce = null, subject = "other") },
            "Access token binding mismatch." to { verify(token(), access = "other") },
        )
        refusals.forEach { (message, call) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message) }
    }
}
