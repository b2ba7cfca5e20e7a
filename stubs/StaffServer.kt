// Stand-in for the staff server, https://portal.example (Api.base): sign-in config, the user's
// profile and office networks, devices, inbox pages, the signed app catalog with its APK files,
// and presence, all kept in memory from the app's requests. It signs the catalog with its own
// Ed25519 key, which the app's built-in key rightly refuses. Test and start only.
package stubs

import com.google.crypto.tink.subtle.Ed25519Sign
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.Stubs.Call
import stubs.Stubs.Reply

object StaffServer {
    private const val PAGE = 2
    private val catalogKey = Ed25519Sign.KeyPair.newKeyPair()
    private val officeNetworks = JSONArray().put(JSONObject().put("ssid", "Office").put("bssid", "02:00:5e:10:00:01"))

    /** The inbox feed, oldest first: items, later copies of an id as its updates, {id, deleted: true} as removals. */
    val inbox = CopyOnWriteArrayList<JSONObject>()
    val apps = CopyOnWriteArrayList<JSONObject>()
    /** APK bytes by path under /files/, and paths under /files/ that redirect elsewhere. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val moved = ConcurrentHashMap<String, String>()
    val devices = ConcurrentHashMap<String, JSONObject>()
    val presence = CopyOnWriteArrayList<JSONObject>()

    fun handle(call: Call): Reply {
        if (call.path == "/v1/config") return Reply(200, JSONObject().put("configured", true)
            .put("oidc_issuer", IdentityServer.ISSUER).put("oidc_client_id", IdentityServer.CLIENT))
        if (call.path.startsWith("/files/")) return moved[call.path]?.let { Reply(302, location = it) } ?: files[call.path]?.let { Reply(200, it) } ?: Reply(404)
        val user = IdentityServer.user(call.token) ?: return Reply(401)
        return when (call.method + " " + call.path) {
            "GET /v1/me" -> Reply(200, JSONObject().put("sub", user).put("name", "Test User")
                .put("email", "test.user@portal.example").put("office_networks", officeNetworks))
            "POST /v1/devices" -> {
                val generation = UUID.randomUUID().toString()
                val device = call.json.put("sub", user).put("session_generation", generation)
                devices[device.getString("installation_id")] = device
                Reply(200, JSONObject().put("session_generation", generation))
            }
            "GET /v1/notifications" -> page(call.query["cursor"])
            "GET /v1/apps" -> catalog()
            "POST /v1/presence" -> { presence.add(call.json.put("sub", user)); Reply(204) }
            else -> if (call.method == "DELETE" && call.path.startsWith("/v1/devices/")) {
                if (devices.remove(call.path.removePrefix("/v1/devices/")) != null) Reply(204) else Reply(404)
            } else Reply(404)
        }
    }

    /** Keyset pages: the next page starts after the first item whose id is the cursor. */
    private fun page(cursor: String?): Reply {
        val start = if (cursor == null) 0 else inbox.indexOfFirst { it.getString("id") == cursor } + 1
        if (start == 0 && cursor != null) return Reply(400)
        val items = inbox.drop(start).take(PAGE)
        val more = start + PAGE < inbox.size
        return Reply(200, JSONObject().put("items", JSONArray(items)).put("has_more", more)
            .put("next_cursor", if (more) items.last().getString("id") else JSONObject.NULL))
    }

    private fun catalog(): Reply {
        val list = JSONArray(apps)
        val canonical = list.toString().toByteArray()
        val encoder = Base64.getEncoder()
        return Reply(200, JSONObject().put("apps", list).put("catalog_canonical_base64", encoder.encodeToString(canonical))
            .put("catalog_sha256", MessageDigest.getInstance("SHA-256").digest(canonical).joinToString("") { "%02x".format(it) })
            .put("catalog_signature", encoder.encodeToString(Ed25519Sign(catalogKey.privateKey).sign(canonical)))
            .put("catalog_signature_algorithm", "Ed25519"))
    }
}
