/*
 * Validates an RS256-signed OpenID Connect ID token against a JWKS JSON object and returns its
 * claims. Checks run in order: size and segment shape, header, key choice, signature, and only
 * then the claims. Failures throw through require, or as JSON or crypto exceptions for malformed
 * input. A null nonce, subject or accessToken skips that check.
 */
package pa.gobeyond.staff

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object OidcVerifier {
  fun verify(jwt: String, keys: JSONObject, issuer: String, client: String, nonce: String?, subject: String? = null, now: Long = System.currentTimeMillis() / 1000, accessToken: String? = null): JSONObject {
    require(jwt.length <= 65_536) { "ID token is too large." }
    val parts = jwt.split('.')
    // Only unpadded base64url characters are allowed, so empty or padded segments fail before
    // decoding.
    require(parts.size == 3 && parts.all { it.matches(Regex("[A-Za-z0-9_-]+")) }) { "Invalid ID token." }
    val decoder = Base64.getUrlDecoder()
    val header = JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8))
    // Tokens naming any other algorithm, or declaring critical extensions, are refused.
    require(header.getString("alg") == "RS256" && !header.has("crit")) { "Unsupported ID token algorithm." }
    // A missing use or alg is treated as sig and RS256. Exactly one match is required, so a
    // duplicated kid fails.
    val candidates = keys.getJSONArray("keys").let { array -> List(array.length()) { array.getJSONObject(it) } }.filter {
      it.optString("kid") == header.getString("kid") && it.optString("kty") == "RSA" && it.optString("use", "sig") == "sig" && it.optString("alg", "RS256") == "RS256"
    }
    require(candidates.size == 1) { "Identity signing key is unavailable or ambiguous." }
    val jwk = candidates.single()
    val modulus = BigInteger(1, decoder.decode(jwk.getString("n")))
    require(modulus.bitLength() >= 2048) { "Identity signing key is too weak." }
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, BigInteger(1, decoder.decode(jwk.getString("e")))))
    val verifier = Signature.getInstance("SHA256withRSA").apply {
      initVerify(publicKey)
      // The signature covers the header and payload segments exactly as received, not
      // re-serialized JSON.
      update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
    }
    require(verifier.verify(decoder.decode(parts[2]))) { "ID token signature is invalid." }
    val claims = JSONObject(String(decoder.decode(parts[1]), Charsets.UTF_8))
    require(claims.getString("iss") == issuer && claims.getString("sub").isNotBlank()) { "Identity issuer or subject mismatch." }
    val audience = claims.get("aud").let { raw -> if (raw is JSONArray) List(raw.length()) { raw.getString(it) } else listOf(raw as? String) }
    // Example: aud ["a","b"] with client "a" and no azp fails, because optString gives "" rather
    // than "a".
    require(audience.contains(client) && (audience.size == 1 || claims.optString("azp") == client) && (!claims.has("azp") || claims.getString("azp") == client)) { "ID token audience mismatch." }
    // iat and nbf get 60 seconds of skew; exp gets none. With now=1000, iat 1060 passes and 1061
    // fails.
    require(claims.getLong("exp") > now && claims.getLong("iat") in 1..now + 60 && claims.getLong("exp") > claims.getLong("iat") && (!claims.has("nbf") || claims.getLong("nbf") <= now + 60)) { "ID token expired or not yet valid." }
    nonce?.let { require(claims.getString("nonce") == it) { "Sign-in nonce mismatch." } }
    subject?.let { require(claims.getString("sub") == it) { "Refreshed identity changed." } }
    if (claims.has("at_hash")) {
      requireNotNull(accessToken) { "Missing access token binding." }
      val digest = MessageDigest.getInstance("SHA-256").digest(accessToken.toByteArray(Charsets.US_ASCII))
      // at_hash is the first 16 bytes of the SHA-256 of the access token, base64url-encoded
      // without padding.
      val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(digest.copyOfRange(0, 16))
      require(claims.getString("at_hash") == expected) { "Access token binding mismatch." }
    }
    return claims
  }
}
