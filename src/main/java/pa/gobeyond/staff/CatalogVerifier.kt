/*
 * Checks a signed catalog envelope and returns its app list. verify decodes a 32-byte Ed25519 key
 * from the pin, checks the size, hash and signature of the base64 canonical bytes, then parses
 * them as a JSON array. The envelope's plain apps array must equal that parsed array. equal is the
 * structural comparison used both here and by CatalogInstaller to match entries.
 */
package pa.gobeyond.staff

import com.google.crypto.tink.subtle.Ed25519Verify
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object CatalogVerifier {
    /**
     * Each failed check throws: require raises IllegalArgumentException, and Ed25519Verify raises
     * GeneralSecurityException on a bad signature. The result is parsed from the signed bytes, not
     * taken from the envelope's apps field.
     */
    fun verify(envelope: JSONObject, pin: String): JSONArray {
        require(pin.isNotBlank()) {
            "This build has no trusted catalog key. Contact your administrator."
        }
        val key = Base64.getDecoder().decode(pin)
        require(key.size == 32 && envelope.getString("catalog_signature_algorithm") == "Ed25519") {
            "Unsupported catalog signature."
        }
        val canonicalBytes = Base64.getDecoder().decode(
            envelope.getString("catalog_canonical_base64"),
        )
        // The 4 MiB limit (4,194,304 bytes) is checked before hashing; oversized input reports the
        // same checksum message.
        require(canonicalBytes.size <= 4 * 1024 * 1024) { "Catalog checksum mismatch." }
        val actualHash = Security.hash(canonicalBytes)
        val expectedHash = envelope.getString("catalog_sha256")
        require(Security.digestMatches(actualHash, expectedHash)) {
            "Catalog checksum mismatch."
        }
        // The signature covers the raw canonical bytes, so the formatting of the envelope's JSON
        // does not affect it.
        Ed25519Verify(key).verify(
            Base64.getDecoder().decode(envelope.getString("catalog_signature")),
            canonicalBytes,
        )
        // A fresh CharsetDecoder reports malformed input by default, so invalid UTF-8 throws
        // instead of being replaced.
        val decoder = Charsets.UTF_8.newDecoder()
        val canonicalText = decoder.decode(ByteBuffer.wrap(canonicalBytes)).toString()
        val trusted = JSONArray(canonicalText)
        require(equal(trusted, envelope.getJSONArray("apps"))) {
            "Catalog entries differ from the signed content."
        }
        return trusted
    }

    /**
     * Object keys compare as sets, so key order is ignored, while array order matters. Numbers
     * compare as BigDecimal with compareTo, so 1 and 1.0 are equal, and a number whose text is not
     * decimal, such as NaN, is never equal. Everything else uses equals.
     */
    internal fun equal(left: Any?, right: Any?): Boolean = when {
        left is JSONObject && right is JSONObject -> {
            val keys = left.keys().asSequence().toSet()
            keys == right.keys().asSequence().toSet() && keys.all { equal(left.get(it), right.get(it)) }
        }
        left is JSONArray && right is JSONArray -> {
            left.length() == right.length() && (0 until left.length()).all {
                equal(left.get(it), right.get(it))
            }
        }
        left is Number && right is Number -> {
            val leftDecimal = left.toString().toBigDecimalOrNull()
            val rightDecimal = right.toString().toBigDecimalOrNull()
            leftDecimal != null && rightDecimal != null && leftDecimal.compareTo(rightDecimal) == 0
        }
        else -> left == right
    }
}
