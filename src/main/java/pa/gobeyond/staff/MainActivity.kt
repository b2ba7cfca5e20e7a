/*
 * Builds the app's only screen in code and drives it from the sign-in state. onCreate lays out a
 * status line, a controls column and a content list, then home() fills the controls for the
 * signed-out or signed-in case. Launch intents and new intents go through handle(), which either
 * completes a browser sign-in from the intent's data or opens the inbox when an extra asks for it.
 * Every server call goes through background(), which runs the work on one worker thread and posts
 * the result or error back to the UI thread, dropping it if the session has changed meanwhile.
 */
package pa.gobeyond.staff

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

/** The launcher: sign-in when signed out; Inbox, Apps, Wi-Fi presence and Sign out when signed in. */
class MainActivity : Activity() {
    /**
     * Built on first use instead of at construction, so it is first created during onCreate's
     * home() call, after the activity is attached.
     */
    private val api by lazy { Api(this) }
    /**
     * One worker thread, so background calls run one at a time in the order queued: a sign-out
     * tapped while the inbox loads runs after that load.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var status: TextView
    /**
     * controls holds the buttons and the switch, and list holds the inbox or app rows; home()
     * empties both before refilling them.
     */
    private lateinit var controls: LinearLayout
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        controls = column()
        list = column()
        setContentView(ScrollView(this).apply { addView(column().apply { addView(status); addView(controls); addView(list) }) })
        home()
        // Only the first creation handles the launching intent, so an activity recreated from
        // saved state does not finish the same sign-in callback or reopen the inbox again.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onDestroy() { executor.shutdown(); super.onDestroy() }

    /** The sign-in callback from the browser, or a notification opening the inbox. */
    private fun handle(intent: Intent) {
        // Any data URI counts as the sign-in callback; the screen extra is read only when there is
        // none.
        val callback = intent.data
        // sameSession is false so the outcome is shown even if finishLogin moved the session epoch
        // on.
        if (callback != null) background({ api.finishLogin(callback) }, sameSession = false) {
            InboxSyncJob.schedule(this)
            // POST_NOTIFICATIONS is a runtime permission from API 33; on older versions nothing is
            // asked.
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            status.text = "Signed in."
            home()
        } else if (intent.getStringExtra("screen") == "Inbox" && api.signedIn()) inbox()
    }

    private fun home() {
        controls.removeAllViews()
        list.removeAllViews()
        if (!api.signedIn()) {
            button(controls, "Sign in") {
                background({ api.startLogin() }, sameSession = false) { startActivity(Intent(Intent.ACTION_VIEW, it)) }
            }
            return
        }
        button(controls, "Inbox") { inbox() }
        button(controls, "Apps") { apps() }
        controls.addView(Switch(this).apply {
            text = "Wi-Fi office presence"
            isChecked = api.settings.getBoolean("wifi_presence", false)
            // The setting is saved before any permission answer, so it stays on even if location
            // access is refused; switching off asks for nothing.
            setOnCheckedChangeListener { _, on ->
                api.settings.edit().putBoolean("wifi_presence", on).apply()
                if (on) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2)
            }
        })
        button(controls, "Sign out") {
            background({ api.logout() }, sameSession = false) {
                // logout gives false when the server could not be told, and the screen is rebuilt
                // in both cases.
                status.text = if (it) "Signed out." else "Signed out on this device, but the server could not be told."
                home()
            }
        }
    }

    private fun inbox() = background({
        // optString gives "null" for a JSON null and "" for a missing key, and both end as no
        // expiry, so those items stay; an item expiring "2020-01-01T00:00:00Z" is past and is
        // dropped.
        api.allInbox().filterNot { it.optString("expires_at").takeUnless { at -> at == "null" }.let(Security::expired) }
    }) { items ->
        status.text = if (items.isEmpty()) "Inbox is empty." else "Inbox"
        list.removeAllViews()
        // isNull is true for a missing or null read_at, so an unread item titled "Rota" shows as
        // "● Rota".
        items.forEach { list.addView(text((if (it.isNull("read_at")) "● " else "") + it.optString("title"))) }
    }

    /**
     * The JSONArray becomes a list on the worker thread; if catalog() throws, status shows the
     * error message and the list is left as it was.
     */
    private fun apps() = background({ api.catalog().let { apps -> List(apps.length()) { apps.getJSONObject(it) } } }) { apps ->
        status.text = "Apps"
        list.removeAllViews()
        apps.forEach(::showApp)
    }

    private fun showApp(app: JSONObject) {
        // getPackageInfo throws when the package is absent and runCatching turns that into null,
        // so a row reads "Rota 3" when not installed and "Rota 3 (installed: 2)" when version 2
        // is.
        val installed = runCatching { packageManager.getPackageInfo(app.getString("package_name"), 0).longVersionCode }.getOrNull()
        list.addView(text("${app.optString("name")} ${app.optLong("version_code")}" + (installed?.let { " (installed: $it)" } ?: "")))
        button(list, "Install") {
            // Uses the default sameSession, so after a sign-out this prompt text is dropped.
            background({ CatalogInstaller(this, api).install(app) }) { status.text = "Confirm the installation of ${app.optString("name")}." }
        }
    }

    /**
     * Runs work off the main thread and shows its result, or its error message. With sameSession,
     * either is shown only while the session that the call started in is still the current one.
     */
    private fun <T> background(work: () -> T, sameSession: Boolean = true, show: (T) -> Unit) {
        // The epoch is read on the UI thread before queuing and read again on the UI thread when
        // the result arrives.
        val epoch = api.sessionEpoch()
        executor.execute {
            val result = runCatching(work)
            runOnUiThread {
                // A throwable with no message is shown by its toString.
                if (!sameSession || api.sessionEpoch() == epoch) result.fold(show) { status.text = it.message ?: it.toString() }
            }
        }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun button(parent: LinearLayout, label: String, click: (View) -> Unit) =
        parent.addView(Button(this).apply { text = label; setOnClickListener(click) })
}
