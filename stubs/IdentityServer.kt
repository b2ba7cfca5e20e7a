// Stand-in for the company's OpenID Connect identity server, https://identity.example/realms/company
// (a sign-in service, so no login page: its one test user is signed in at once). It issues one-use
// codes bound to PKCE, bearer and refresh tokens, and RS256 ID tokens over its own key, from the
// app's requests. Test and start only.
package stubs

import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.Stubs.Call
import stubs.Stubs.Reply

object IdentityServer {
    const val ISSUER = "https://identity.example/realms/company"
    const val CLIENT = "staff-app"
    const val USER = "user-1"
    private const val KID = "stub-1"
    private const val LIFETIME = 300L
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    private class Grant(val client: String, val redirect: String, val challenge: String, val nonce: String)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Long>()

    /** The user of an issued, unexpired access token, or null. */
    fun user(token: String?): String? = token?.let(accessTokens::get)?.takeIf { it > System.currentTimeMillis() }?.let { USER }

    fun handle(call: Call): Reply {
        val endpoints = "$ISSUER/protocol/openid-connect"
        return when (call.path.removePrefix("/realms/company")) {
            "/.well-known/openid-configuration" -> Reply(200, JSONObject().put("issuer", ISSUER)
                .put("authorization_endpoint", "$endpoints/auth").put("token_endpoint", "$endpoints/token")
                .put("jwks_uri", "$endpoints/certs").put("revocation_endpoint", "$endpoints/revoke")
                .put("authorization_response_iss_parameter_supported", true))
            "/protocol/openid-connect/auth" -> authorize(call.query)
            "/protocol/openid-connect/token" -> token(call.form)
            "/protocol/openid-connect/certs" -> Reply(200, JSONObject().put("keys", JSONArray().put(JSONObject()
                .put("kid", KID).put("kty", "RSA").put("use", "sig").put("alg", "RS256")
                .put("n", unsigned((key.public as RSAPublicKey).modulus)).put("e", unsigned((key.public as RSAPublicKey).publicExponent)))))
            "/protocol/openid-connect/revoke" -> { refreshTokens.remove(call.form["token"]); Reply(200) }
            else -> Reply(404)
        }
    }

    /** Signs the test user in at once and sends the browser back to the app with a one-use code. */
    private fun authorize(query: Map<String, String>): Reply {
        // Bad requests get a bare 400 here, while under OAuth 2.0 a server that has a valid
        // redirect_uri sends such errors back to it as error and state query parameters.
        if (query["client_id"] != CLIENT || query["response_type"] != "code" || query["code_challenge_method"] != "S256") return Reply(400)
        // Any redirect_uri is taken as given, and state and nonce must be present (a missing one
        // throws, which Stubs turns into a 400), whereas an OpenID Connect server checks the
        // redirect against the client's registration and treats state and nonce as optional in the
        // code flow.
        val redirect = query.getValue("redirect_uri")
        val code = random()
        codes[code] = Grant(CLIENT, redirect, query.getValue("code_challenge"), query.getValue("nonce"))
        val back = mapOf("code" to code, "state" to query.getValue("state"), "iss" to ISSUER)
        return Reply(302, location = redirect + "?" + back.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })
    }

    private fun token(form: Map<String, String>): Reply {
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])?.takeIf {
                it.redirect == form["redirect_uri"] && it.challenge == base64.encodeToString(sha256(form["code_verifier"].orEmpty()))
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            else -> null
        }
        if (grant == null || grant.client != form["client_id"]) return Reply(400, JSONObject().put("error", "invalid_grant"))
        val access = random()
        val refresh = random()
        val now = System.currentTimeMillis() / 1000
        accessTokens[access] = (now + LIFETIME) * 1000
        refreshTokens[refresh] = grant
        val claims = JSONObject().put("iss", ISSUER).put("sub", USER).put("aud", grant.client).put("iat", now)
            .put("exp", now + LIFETIME).put("nonce", grant.nonce).put("at_hash", base64.encodeToString(sha256(access).copyOf(16)))
        return Reply(200, JSONObject().put("token_type", "Bearer").put("access_token", access).put("expires_in", LIFETIME)
            .put("refresh_token", refresh).put("id_token", sign(claims)))
    }

    private fun sign(claims: JSONObject): String {
        val header = JSONObject().put("alg", "RS256").put("kid", KID).put("typ", "JWT")
        val content = base64.encodeToString(header.toString().toByteArray()) + "." + base64.encodeToString(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key.private); update(content.toByteArray()) }.sign()
        return content + "." + base64.encodeToString(signature)
    }

    private fun unsigned(value: BigInteger) = base64.encodeToString(value.toByteArray().let { if (it[0].toInt() == 0) it.copyOfRange(1, it.size) else it })

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())

    private fun random() = base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
}
