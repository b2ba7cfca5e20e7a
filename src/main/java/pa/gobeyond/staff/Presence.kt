/*
 * Builds a set of office networks from the /v1/me response and checks whether any network uses
 * Wi-Fi. With fine location granted, it also reads the current SSID and BSSID. Security.presence
 * turns these into a state string, which is posted to /v1/presence and returned.
 */
package pa.gobeyond.staff

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.time.Instant
import org.json.JSONObject

object Presence {
  fun observe(context: Context): String {
    val api = Api(context)
    val policy = api.request("/v1/me")
    // Keeps entries with a non-blank ssid and a colon-separated six-pair hex BSSID. A missing list
    // gives an empty set.
    val networks = policy.optJSONArray("office_networks")?.let { list ->
      List(list.length()) { list.getJSONObject(it) }
        .map { it.optString("ssid") to it.optString("bssid") }
        .filter { it.first.isNotBlank() && it.second.matches(Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) }
        .toSet()
    } ?: emptySet()
    val location = android.Manifest.permission.ACCESS_FINE_LOCATION
    val locationGranted = context.checkSelfPermission(location) == android.content.pm.PackageManager.PERMISSION_GRANTED
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val onWifi = connectivity.allNetworks.any {
      connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
    // Without the permission, SSID and BSSID are passed as null. The SSID's surrounding quotes are
    // stripped first.
    val wifi = if (locationGranted) context.applicationContext.getSystemService(WifiManager::class.java).connectionInfo else null
    val state = Security.presence(wifi?.ssid?.removeSurrounding("\""), wifi?.bssid, networks, onWifi, locationGranted)
    // observed_at is the ISO-8601 UTC instant at send time.
    api.request("/v1/presence", "POST", JSONObject().put("presence", state).put("source", "android_wifi").put("observed_at", Instant.now().toString()))
    return state
  }
}
