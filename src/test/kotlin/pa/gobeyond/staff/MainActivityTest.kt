/*
 * Robolectric tests of MainActivity, run end to end against stub identity and staff servers.
 * launch() builds and sets up the activity with an optional intent, and click() presses the
 * visible view whose text equals a label. The activity's work runs on a background thread, so
 * tests wait with settle() until a text appears in shown(). The tests cover the signed-out and
 * signed-in screens, the browser sign-in round trip, a forged and a cancelled callback, the inbox
 * opened from a notification extra, a refused catalog, the presence switch and sign-out.
 */
package pa.gobeyond.staff

import android.Manifest
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.IdentityServer
import stubs.StaffServer
import stubs.shown

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val jobs get() = context.getSystemService(JobScheduler::class.java)

    @Before fun servers() = freshServers()

    /**
     * setup() takes the activity through create, start and resume, so home() and handle() have
     * already run.
     */
    private fun launch(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Buttons and switches are TextViews, so the first touchable whose text equals the label is
     * pressed.
     */
    private fun click(activity: Activity, label: String) =
        activity.window.decorView.touchables.first { it is TextView && it.text == label }.performClick()

    @Test fun launchShowsSignInOrTheMainScreen() {
        // Signed out, only Sign in appears among these three labels.
        assertEquals(listOf("Sign in"), shown(launch().get()).filter { it in listOf("Sign in", "Inbox", "Sign out") })
        signIn(context)
        assertTrue(shown(launch().get()).containsAll(listOf("Inbox", "Apps", "Wi-Fi office presence", "Sign out")))
    }

    @Test fun signInThroughTheBrowserRegistersTheDevice() {
        val screen = launch()
        click(screen.get(), "Sign in")
        var browser: Intent? = null
        // The browser intent is started from the worker's result, so the test waits until it shows
        // up.
        settle { shadowOf(screen.get()).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // browse() is applied to the opened URI and its result is delivered as a new intent, so
        // handle() finishes the sign-in.
        screen.newIntent(Intent(Intent.ACTION_VIEW, browse(browser!!.data!!)))
        settle { "Signed in." in shown(screen.get()) }
        assertTrue(Api(context).signedIn())
        assertEquals(Api(context).installation, StaffServer.devices.values.single().getString("installation_id"))
        // Signing in schedules the inbox sync as job 41.
        assertNotNull(jobs.getPendingJob(41))
    }

    @Test fun aForgedCallbackLeavesTheAppSignedOut() {
        val screen = launch()
        Api(context).startLogin()
        // A callback whose state is not the stored one is refused, and the screen stays signed
        // out.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pa.gobeyond.staff:/oauth2redirect?code=x&state=forged")))
        settle { "Sign-in expired or could not be verified. Start again." in shown(screen.get()) }
        assertFalse(Api(context).signedIn())
        assertTrue("Sign in" in shown(screen.get()))
        val state = Api(context).startLogin().getQueryParameter("state")
        // A fresh state with an error response ends the sign-in with the cancellation message
        // instead.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pa.gobeyond.staff:/oauth2redirect?error=access_denied&state=$state&iss=" +
            Uri.encode(IdentityServer.ISSUER))))
        settle { "Sign-in was cancelled or rejected." in shown(screen.get()) }
    }

    @Test fun inboxFromANotificationShowsEveryPage() {
        signIn(context)
        // Item 2 is read and item 4 expired, so the screen shows 1 and 3 with the unread mark, 2
        // without it, and nothing titled Old.
        StaffServer.inbox += listOf(item("1", "First"), item("2", "Second", read = true), item("3", "Third"),
            item("4", "Old", expires = "2020-01-01T00:00:00Z"))
        val activity = launch(Intent().putExtra("screen", "Inbox")).get()
        // Third is the last item, so waiting for it means every page has been shown.
        settle { "● Third" in shown(activity) }
        assertTrue(shown(activity).containsAll(listOf("● First", "Second")))
        assertFalse(shown(activity).any { "Old" in it })
    }

    @Test fun appsShowsTheRefusalOfACatalogNotSignedByTheBuiltInKey() {
        signIn(context)
        // The stub's catalog is not signed by the build's key, so Apps shows the refusal and no
        // Install button.
        StaffServer.apps += JSONObject().put("name", "Rota").put("package_name", "pa.gobeyond.rota").put("version_code", 3)
        val activity = launch().get()
        click(activity, "Apps")
        settle { "Signature check failed." in shown(activity) }
        assertFalse("Install" in shown(activity))
    }

    @Test fun thePresenceSwitchSetsTheSettingAndAsksForLocation() {
        signIn(context)
        val activity = launch().get()
        // One click turns the switch on, which saves the setting and asks for fine location.
        activity.window.decorView.touchables.filterIsInstance<Switch>().single().performClick()
        assertTrue(Api(context).settings.getBoolean("wifi_presence", false))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun signOutDeletesTheDeviceAndRevokesTheRefreshToken() {
        val api = signIn(context)
        val session = JSONObject(api.secure.read("session")!!)
        val activity = launch().get()
        click(activity, "Sign out")
        settle { "Signed out." in shown(activity) }
        assertTrue(StaffServer.devices.isEmpty())
        assertFalse(api.signedIn())
        // Signing out also cancels job 41.
        assertNull(jobs.getPendingJob(41))
        // The old refresh token is sent straight to the token endpoint to prove the server revoked
        // it: it is refused with 400.
        val refresh = api.form(mapOf("grant_type" to "refresh_token", "client_id" to session.getString("client"),
            "refresh_token" to session.getString("refresh_token")))
        assertEquals(400, assertThrows(ApiFailure::class.java) { api.json(session.getString("token_url"), "POST", refresh, form = true) }.status)
    }
}
