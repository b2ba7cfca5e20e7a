package pa.gobeyond.staff

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

/** The checks and values that sign-in, downloads, the catalog, the inbox and presence rest on. */
object Security {
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    fun https(url: String): Boolean = runCatching { URI(url) }.getOrNull()
        ?.let { it.isAbsolute && it.scheme.equals("https", true) && !it.host.isNullOrBlank() } ?: false

    /** Throws unless the URL is HTTPS (or plain HTTP when allowed) with a host and no user info. */
    fun serverUrl(url: String, allowHttp: Boolean) {
        val uri = runCatching { URI(url) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        require(uri != null && (scheme == "https" || allowHttp && scheme == "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null) {
            "The server address must be an HTTPS URL without user details."
        }
    }

    /** 32 random bytes as unpadded base64url: 43 characters, a valid PKCE verifier. */
    fun random(): String = base64Url.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** The PKCE S256 challenge of a verifier. */
    fun challenge(verifier: String): String =
        base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** One returned state equal to the stored one, a sign-in at most ten minutes old, and the same server. */
    fun loginStateMatches(returned: List<String>, expected: String, created: Long, now: Long, server: String, base: String): Boolean =
        returned.size == 1 && MessageDigest.isEqual(returned[0].toByteArray(), expected.toByteArray()) &&
            now - created in 0..600_000 && server == base

    /** Null or blank means no expiry; otherwise an ISO-8601 instant at or before now has expired. */
    fun expired(expiresAt: String?): Boolean = !expiresAt.isNullOrBlank() && !Instant.parse(expiresAt).isAfter(Instant.now())

    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Hex digests compared with case ignored, in constant time. */
    fun digestMatches(actual: String, expected: String): Boolean =
        MessageDigest.isEqual(actual.lowercase().toByteArray(), expected.lowercase().toByteArray())

    /** The next hop of a download: HTTPS only, no loops, and at most five redirects. */
    fun redirect(current: String, location: String, visited: Set<String>): String {
        val next = URI(current).resolve(location).toString()
        require(https(next)) { "APK downloads require HTTPS." }
        require(next !in visited) { "APK download redirects in a loop." }
        require(visited.size <= 5) { "APK download was redirected too many times." }
        return next
    }

    /** "office" on a listed office network, "unknown" on Wi-Fi without location access, else "away". */
    fun presence(ssid: String?, bssid: String?, networks: Set<Pair<String, String>>, onWifi: Boolean, locationGranted: Boolean): String = when {
        networks.any { it.first == ssid && it.second.equals(bssid, true) } -> "office"
        onWifi && !locationGranted -> "unknown"
        else -> "away"
    }
}
