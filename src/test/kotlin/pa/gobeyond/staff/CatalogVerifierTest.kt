/*
 * Unit tests of CatalogVerifier.verify with a fresh Ed25519 key pair. envelope() builds a catalog
 * response whose canonical bytes, SHA-256 hex, signature and algorithm all describe the same
 * signed JSON array, and each refusal case changes one field. A passing catalog returns the apps
 * parsed from the signed bytes. A wrong signing key surfaces as GeneralSecurityException, and the
 * other faults as IllegalArgumentException with their messages.
 */
package pa.gobeyond.staff

import com.google.crypto.tink.subtle.Ed25519Sign
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CatalogVerifierTest {
    /**
     * JUnit makes a new test instance per test method, so each test signs with its own key pair.
     */
    private val keys = Ed25519Sign.KeyPair.newKeyPair()
    private val pin = Base64.getEncoder().encodeToString(keys.publicKey)
    private val signed = """[{"name":"Rota","version_code":3}]""".toByteArray()

    /**
     * signer defaults to the pinned key's private half; passing another key yields a signature
     * that the pin cannot verify.
     */
    private fun envelope(signer: ByteArray = keys.privateKey) = JSONObject()
        .put("apps", JSONArray().put(JSONObject().put("name", "Rota").put("version_code", 3.0)))
        .put("catalog_canonical_base64", Base64.getEncoder().encodeToString(signed))
        .put("catalog_sha256", MessageDigest.getInstance("SHA-256").digest(signed).joinToString("") { "%02X".format(it) })
        .put("catalog_signature", Base64.getEncoder().encodeToString(Ed25519Sign(signer).sign(signed)))
        .put("catalog_signature_algorithm", "Ed25519")

    /** The unsigned copy carries 3.0 where the signed one has 3: numbers compare by value. */
    @Test fun aSignedCatalogPassesAndReturnsTheSignedApps() =
        assertEquals(JSONArray(String(signed)).toString(), CatalogVerifier.verify(envelope(), pin).toString())

    @Test fun catalogsThatBreakARuleAreRefused() {
        val refusals = listOf<Pair<String, () -> Any>>(
            "This build has no trusted catalog key. Contact your administrator." to { CatalogVerifier.verify(envelope(), " ") },
            "Unsupported catalog signature." to { CatalogVerifier.verify(envelope().put("catalog_signature_algorithm", "RSA"), pin) },
            "Catalog checksum mismatch." to { CatalogVerifier.verify(envelope().put("catalog_sha256", "0".repeat(64)), pin) },
            "Catalog entries differ from the signed content." to {
                // version_code 4 against the signed 3 differs in value, unlike 3.0 against 3.
                CatalogVerifier.verify(envelope().put("apps", JSONArray().put(JSONObject().put("name", "Rota").put("version_code", 4))), pin)
            },
        )
        refusals.forEach { (message, call) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message) }
        // A key of another pair, so the signature is well formed but does not match the pin.
        val stranger = Ed25519Sign.KeyPair.newKeyPair().privateKey
        assertThrows(GeneralSecurityException::class.java) { CatalogVerifier.verify(envelope(stranger), pin) }
    }
}
