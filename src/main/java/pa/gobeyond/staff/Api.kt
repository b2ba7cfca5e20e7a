/*
 * Runs staff sign-in through OpenID Connect with PKCE, then makes authenticated JSON calls to a
 * fixed staff server. startLogin stores a pending record in SecureStore and returns the
 * authorization URI. finishLogin checks the callback against that record, exchanges the code,
 * verifies the ID token, saves a session, then calls /v1/me and registers the device. request gets
 * a bearer token from accessToken, which refreshes it when under 30 seconds remain, and sends the
 * call through json. Stateful methods lock on Api::class.java, so all instances share one lock,
 * and nested calls re-enter it.
 */
package pa.gobeyond.staff

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Api(val context: Context) {
    /**
     * Holds the installation id plus the seen, push_status and wifi_presence entries that logout
     * removes.
     */
    val settings: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val secure = SecureStore(context)

    /**
     * Fixed value; saved session and pending records copy it, and accessToken and finishLogin
     * reject records whose server differs.
     */
    val base: String get() = "https://portal.example"

    /**
     * Creates the UUID under the shared lock so concurrent first callers cannot store two
     * different ids; commit writes synchronously before the id is returned.
     */
    val installation: String get() = synchronized(Api::class.java) {
        settings.getString("installation", null) ?: UUID.randomUUID().toString().also {
            settings.edit().putString("installation", it).commit()
        }
    }

    /**
     * Only checks that a session record exists, not that its token is still valid.
     */
    fun signedIn() = secure.read("session") != null

    /**
     * With auth false no token is fetched. A 401 on an authenticated call clears the session
     * before the failure is rethrown, so signedIn turns false.
     */
    fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): JSONObject = synchronized(Api::class.java) {
        require(base.isNotEmpty()) { "Add your staff server URL in Setup." }
        val token = if (auth) accessToken() else null
        return try {
            json("$base$path", method, body?.toString(), token)
        } catch (e: ApiFailure) {
            if (auth && e.status == 401) clearSession()
            throw e
        }
    }

    /**
     * The query string is stripped before Security.serverUrl is called. Redirects are not
     * followed, so a 3xx reaches json as a non-2xx status and becomes an ApiFailure.
     */
    fun connection(url: String, token: String? = null): HttpURLConnection {
        // Validates the target server before the connection is opened.
        Security.serverUrl(url.substringBefore('?'), false)
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /**
     * Shared by server calls and identity-server calls; the connection is always disconnected in
     * finally, even when reading or parsing throws.
     */
    fun json(url: String, method: String = "GET", body: String? = null, token: String? = null, form: Boolean = false): JSONObject = connection(url, token).run {
        try {
            requestMethod = method
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            if (responseCode !in 200..299) throw ApiFailure(responseCode)
            val bytes = inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is 4 MiB (4 × 1024 × 1024). It is checked before each write, so
                    // the buffer never grows past it: with 4,190,000 bytes held, another
                    // 8,192-byte chunk throws.
                    if (out.size() + count > 4_194_304) throw IllegalArgumentException("Server response exceeds the size limit.")
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            }
            if (bytes.size > 4_194_304) throw IllegalArgumentException("Server response exceeds the size limit.")
            // An empty body, such as a 204 reply, yields an empty object rather than a parse
            // error.
            if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes))
        } finally { disconnect() }
    }

    /**
     * Builds an x-www-form-urlencoded body; mapOf("a" to "x y") gives "a=x%20y".
     */
    fun form(values: Map<String, String>) = values.entries.joinToString("&") {
        "${enc(it.key)}=${enc(it.value)}"
    }

    /**
     * Fails unless the server reports sign-in as configured and names the one issuer pinned below.
     * It also requires discovery to echo that issuer and every endpoint it uses to pass
     * Security.https.
     */
    fun startLogin(): Uri = synchronized(Api::class.java) {
        val config = request("/v1/config", auth = false)
        require(config.optBoolean("configured")) { "Staff sign-in has not been configured by your administrator." }
        val issuer = config.getString("oidc_issuer")
        val trustedIssuer = "https://identity.example/realms/company"
        require(issuer == trustedIssuer) { "Identity issuer differs from this build’s trusted issuer." }
        require(Security.https(issuer)) { "The identity server must use HTTPS." }
        val discovery = json("${issuer.trimEnd('/')}/.well-known/openid-configuration")
        require(discovery.getString("issuer") == issuer) { "Identity server discovery did not match its issuer." }
        val authorizationEndpoint = discovery.getString("authorization_endpoint")
        val tokenEndpoint = discovery.getString("token_endpoint")
        require(Security.https(authorizationEndpoint) && Security.https(tokenEndpoint)) {
            "Identity endpoints must use HTTPS."
        }
        require(Security.https(discovery.getString("jwks_uri"))) { "Identity signing keys must use HTTPS." }
        val revocationEndpoint = discovery.optString("revocation_endpoint")
        require(revocationEndpoint.isBlank() || Security.https(revocationEndpoint)) { "Token revocation must use HTTPS." }
        // The verifier never leaves the device before the token exchange; only its S256 challenge
        // goes in the URI.
        val verifier = Security.random()
        val state = Security.random()
        val nonce = Security.random()
        // Records everything finishLogin needs, including creation time and server, so stale or
        // cross-server callbacks can be rejected.
        val pending = JSONObject().put("state", state).put("revocation_url", revocationEndpoint)
            .put("nonce", nonce).put("jwks_url", discovery.getString("jwks_uri"))
            .put("response_iss", discovery.optBoolean("authorization_response_iss_parameter_supported"))
            .put("verifier", verifier).put("issuer", issuer)
            .put("client", config.getString("oidc_client_id")).put("token_url", tokenEndpoint)
            .put("created", System.currentTimeMillis()).put("server", base)
        // Overwrites any earlier pending record, so only the most recently started sign-in can
        // finish.
        secure.write("pending", pending.toString())
        val builder = Uri.parse(authorizationEndpoint).buildUpon()
            .appendQueryParameter("client_id", pending.getString("client"))
            .appendQueryParameter("redirect_uri", CALLBACK)
            .appendQueryParameter("response_type", "code").appendQueryParameter("scope", "openid profile email")
            .appendQueryParameter("state", state).appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", Security.challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
        // audience is added only when the config carries a non-blank api_audience.
        config.optString("api_audience").takeIf(String::isNotBlank)?.let { builder.appendQueryParameter("audience", it) }
        return builder.build()
    }

    fun finishLogin(uri: Uri): Unit = synchronized(Api::class.java) {
        // CALLBACK parses as scheme pa.gobeyond.staff with no host and path /oauth2redirect, so
        // only that exact redirect passes.
        require(uri.scheme == "pa.gobeyond.staff" && uri.host == null && uri.path == "/oauth2redirect" && uri.fragment == null) { "Invalid sign-in callback." }
        val pending = JSONObject(secure.read("pending") ?: throw IllegalStateException("No sign-in is pending. Start again."))
        require(Security.loginStateMatches(
            uri.getQueryParameters("state"), pending.getString("state"), pending.getLong("created"),
            System.currentTimeMillis(), pending.getString("server"), base
        )) { "Sign-in expired or could not be verified. Start again." }
        // Pending state is removed right after the state check, so the same record cannot serve a
        // second callback even when a later step throws.
        secure.write("pending", null)
        // A repeated iss is rejected. iss is required when discovery advertised support for it,
        // and it must equal the stored issuer whenever present.
        require(uri.getQueryParameters("iss").size <= 1) { "Authorization response issuer mismatch." }
        require(!pending.optBoolean("response_iss") || uri.getQueryParameter("iss") != null) { "Authorization response issuer mismatch." }
        require(uri.getQueryParameter("iss")?.let { it == pending.getString("issuer") } ?: true) { "Authorization response issuer mismatch." }
        require(uri.getQueryParameters("code").size <= 1) { "Invalid authorization code response." }
        require(uri.getQueryParameter("error") == null) { "Sign-in was cancelled or rejected." }
        val code = uri.getQueryParameter("code") ?: throw IllegalArgumentException("No authorization code received.")
        val tokens = json(
            pending.getString("token_url"), "POST", form(mapOf(
                "grant_type" to "authorization_code", "client_id" to pending.getString("client"),
                "code" to code, "redirect_uri" to CALLBACK, "code_verifier" to pending.getString("verifier")
            )), form = true
        )
        // The signing keys are fetched fresh from the stored jwks_url, and the nonce and access
        // token are checked against this sign-in.
        val identity = OidcVerifier.verify(
            tokens.getString("id_token"), json(pending.getString("jwks_url")), pending.getString("issuer"),
            pending.getString("client"), nonce = pending.getString("nonce"),
            accessToken = tokens.getString("access_token")
        )
        // The subject is carried into the session so later refreshed ID tokens must name the same
        // subject.
        pending.put("subject", identity.getString("sub"))
        saveTokens(tokens, pending)
        // If /v1/me or registration fails, the new session is wiped so no half-completed sign-in
        // remains.
        try {
            request("/v1/me")
            register()
        } catch (e: Exception) {
            clearSession()
            throw e
        }
    }

    /**
     * Serves both first sign-in, with metadata from the pending record, and refresh, with metadata
     * from the old session. epoch and refresh_token carry over from metadata when absent, so epoch
     * stays fixed across refreshes.
     */
    private fun saveTokens(tokens: JSONObject, metadata: JSONObject) {
        require(tokens.optString("token_type").equals("Bearer", true) && tokens.optString("access_token").isNotBlank()) {
            "Identity server did not return a bearer access token."
        }
        val lifetime = tokens.getLong("expires_in")
        // Seconds, at most one day; expires_in 3600 gives an expiry of now plus 3,600,000 ms.
        require(lifetime in 1..86400) { "Invalid access token lifetime." }
        secure.write("session", JSONObject()
            .put("nonce", metadata.optString("nonce")).put("revocation_url", metadata.optString("revocation_url"))
            .put("issuer", metadata.getString("issuer")).put("jwks_url", metadata.getString("jwks_url"))
            .put("subject", metadata.getString("subject"))
            .put("epoch", metadata.optString("epoch").ifBlank { UUID.randomUUID().toString() })
            .put("access_token", tokens.getString("access_token"))
            .put("refresh_token", tokens.optString("refresh_token", metadata.optString("refresh_token")))
            .put("expires", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000)
            .put("token_url", metadata.getString("token_url")).put("client", metadata.getString("client"))
            .put("server", base).toString())
    }

    fun accessToken(): String = synchronized(Api::class.java) {
        var session = JSONObject(secure.read("session") ?: throw IllegalStateException("Sign in to your staff account first."))
        // A changed base only throws; the stored session is left in place.
        check(session.getString("server") == base) { "Server changed. Sign in again." }
        // Refreshes 30 seconds early: a token expiring at now plus 20,000 ms is renewed before
        // use.
        if (session.getLong("expires") < System.currentTimeMillis() + 30000) {
            val refresh = session.optString("refresh_token")
            if (refresh.isBlank()) { clearSession(); throw ApiFailure(401) }
            try {
            val tokens = json(session.getString("token_url"), "POST", form(mapOf(
                "grant_type" to "refresh_token", "client_id" to session.getString("client"),
                "refresh_token" to refresh
            )), form = true)
            if (tokens.has("id_token")) {
                val identity = OidcVerifier.verify(
                    tokens.getString("id_token"), json(session.getString("jwks_url")), session.getString("issuer"),
                    session.getString("client"), nonce = null, subject = session.getString("subject"),
                    accessToken = tokens.getString("access_token")
                )
                // The nonce is compared only when the refreshed ID token carries one.
                if (identity.has("nonce")) require(identity.getString("nonce") == session.getString("nonce")) { "Refreshed sign-in nonce changed." }
            }
            saveTokens(tokens, session)
            // Re-read so the returned token is the one just saved.
            session = JSONObject(secure.read("session")!!)
            } catch(e: ApiFailure) {
                // The rethrow runs for every ApiFailure; only 400 and 401 from the token endpoint
                // also clear the session. Other failures leave it for a retry.
                if(e.status in listOf(400, 401)) clearSession(); throw e
            }
        }
        return session.getString("access_token")
    }

    /**
     * A given push token is stored first, so later calls without one still send the last stored
     * token. The response must contain session_generation, which is stored.
     */
    fun register(pushToken: String? = null): JSONObject = synchronized(Api::class.java) {
        check(signedIn()) { "Sign in before registering this device." }
        if (pushToken != null) secure.write("push_token", pushToken)
        val body = JSONObject().put("installation_id", installation).put("platform", "android")
            .put("model", Build.MODEL).put("app_version", "1.0.0")
        secure.read("push_token")?.let { body.put("push_token", it) }
        return request("/v1/devices", "POST", body).also {
            secure.write("session_generation", it.getString("session_generation"))
        }
    }

    /**
     * The app list is accepted only after CatalogVerifier checks it with the embedded constant.
     */
    fun catalog(): JSONArray = CatalogVerifier.verify(
        request("/v1/apps"), "8nMZFCILautuGQElRWWLUbMX/2Qjvd96eybPT5S3X/c="
    )

    /**
     * Null when there is no session or its epoch is blank. The value stays the same across
     * refreshes and changes with each new sign-in.
     */
    fun sessionEpoch(): String? = secure.read("session")?.let { JSONObject(it).optString("epoch").ifBlank { null } }

    private fun clearSession() { secure.clear(); InboxSyncJob.cancel(context) }

    /**
     * Fetches at most 50 pages. The linked map keeps first-seen order, later pages overwrite
     * entries by id, and items marked deleted remove earlier copies.
     */
    fun allInbox(): List<JSONObject> = synchronized(Api::class.java) {
        val result = linkedMapOf<String, JSONObject>()
        var cursor: String? = null
        repeat(50) {
            val query = cursor?.let { "?cursor=${enc(it)}" } ?: ""
            val page = request("/v1/notifications$query")
            val items = page.getJSONArray("items")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.optBoolean("deleted")) result.remove(item.getString("id")) else result[item.getString("id")] = item
            }
            if (!page.optBoolean("has_more")) return result.values.toList()
            val next = page.getString("next_cursor")
            // Stops a server that returns the same cursor from looping until the 50-page cap.
            require(next != cursor) { "Inbox pagination did not advance." }
            cursor = next
        }
        // Reached only when page 50 still reports has_more.
        throw IllegalStateException("Inbox is too large to sync in the background. Open Inbox to refresh.")
    }

    /**
     * Always signs out locally; returns true only when the device was unregistered and the refresh
     * token was revoked or there was none to revoke.
     */
    fun logout(): Boolean = synchronized(Api::class.java) {
        // Captured first because the DELETE can clear the session on a 401, and the re-read below
        // picks up a token refreshed during that call.
        val previousSession = secure.read("session")
        var serverUnregistered = false
        try {
            // When not signed in, no request is sent and the unregister step still counts as done.
            if (signedIn()) request("/v1/devices/${enc(installation)}", "DELETE")
            serverUnregistered = true
        } catch (_: Exception) {}
        val session = secure.read("session") ?: previousSession
        clearSession()
        InboxSyncJob.cancel(context)
        // A fresh installation id makes the next registration a new device.
        settings.edit().remove("seen").remove("push_status").remove("wifi_presence")
            .putString("installation", UUID.randomUUID().toString()).commit()
        // Stays true when there is no refresh token to revoke.
        var tokensRevoked = true
        session?.let {
            val saved = JSONObject(it)
            if (saved.optString("revocation_url").isNotBlank() && saved.optString("refresh_token").isNotBlank()) {
                tokensRevoked = false
                try {
                    json(saved.getString("revocation_url"), "POST", form(mapOf(
                        "client_id" to saved.getString("client"), "token" to saved.getString("refresh_token"),
                        "token_type_hint" to "refresh_token"
                    )), form = true)
                    tokensRevoked = true
                } catch (_: Exception) {}
            }
        }
        return serverUnregistered && tokensRevoked
    }

    companion object {
        val CALLBACK = "pa.gobeyond.staff:/oauth2redirect"
        /**
         * URLEncoder writes spaces as plus signs; they become %20 here. A literal plus is already
         * %2B, so the replacement does not touch it.
         */
        fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
