package pa.gobeyond.staff

import android.content.Context
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.StaffServer
import stubs.Stubs

/** Starts the stand-ins with empty stores. */
fun freshServers() {
    Stubs.start()
    listOf(StaffServer.inbox, StaffServer.apps, StaffServer.presence).forEach { it.clear() }
    listOf(StaffServer.files, StaffServer.moved, StaffServer.devices).forEach { it.clear() }
}

/** What the browser does with the authorization URI: follows it to the app's callback. */
fun browse(uri: Uri): Uri = (URL(uri.toString()).openConnection() as HttpURLConnection).run {
    instanceFollowRedirects = false
    Uri.parse(getHeaderField("Location")).also { disconnect() }
}

/** Signs in through Api as MainActivity does, with the browser's part done by browse(). */
fun signIn(context: Context): Api = Api(context).apply { finishLogin(browse(startLogin())) }

/** Runs the main looper until the condition holds, while background work goes on. */
fun settle(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("Timed out")
}

/** An inbox item as the staff server sends it. */
fun item(id: String, title: String, read: Boolean = false, expires: String? = null): JSONObject = JSONObject()
    .put("id", id).put("title", title).put("read_at", if (read) "2026-01-01T00:00:00Z" else JSONObject.NULL)
    .put("expires_at", expires ?: JSONObject.NULL)
