/*
 * Robolectric tests of CatalogInstaller and InstallReceiver against stub servers. entry() builds a
 * catalog entry whose checksum and signing digest are fixed strings of zeros and ones, which the
 * served bytes do not match, as the checksum refusal shows. One test installs from the stub's
 * catalog. The other replaces only Api.catalog with a Mockito spy, so each refusal comes from the
 * installer's own checks. The last test feeds InstallReceiver the three installer outcomes and
 * reads the activity it starts or the toast it shows.
 */
package pa.gobeyond.staff

import android.content.Intent
import android.content.pm.PackageInstaller
import java.security.GeneralSecurityException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.spy
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StaffServer

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun servers() = freshServers()

    /**
     * version defaults to 3, so passing 4 gives an entry that differs from the catalog's copy.
     */
    private fun entry(url: String, version: Int = 3) = JSONObject().put("name", "Rota").put("package_name", "pa.gobeyond.rota")
        .put("version_code", version).put("sha256", "0".repeat(64)).put("signing_sha256", "1".repeat(64)).put("download_url", url)

    @Test fun anAppOfACatalogThatTheBuiltInKeyRefusesIsNotInstalled() {
        val app = entry("https://portal.example/files/rota.apk")
        StaffServer.apps += app
        StaffServer.files["/files/rota.apk"] = "apk".toByteArray()
        assertThrows(GeneralSecurityException::class.java) { CatalogInstaller(context, signIn(context)).install(app) }
        // A refused install leaves no PackageInstaller session behind.
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }

    /** Api.catalog alone stands in for the real server's catalog, which only its key signs. */
    @Test fun theInstallerRefusesEntriesDownloadsAndRedirectsThatBreakItsRules() {
        // catalog defaults to the entry itself, so the entry is found unchanged unless the test
        // passes a different one.
        fun refusal(app: JSONObject, catalog: JSONObject = app): String? {
            val api = spy(Api(context))
            // doReturn stubs the spy without calling the real catalog().
            doReturn(JSONArray().put(catalog)).`when`(api).catalog()
            return assertThrows(IllegalArgumentException::class.java) { CatalogInstaller(context, api).install(app) }.message
        }
        StaffServer.files["/files/rota.apk"] = "not the catalog's apk".toByteArray()
        // The HTTPS path answers with a redirect to a plain HTTP URL.
        StaffServer.moved["/files/moved.apk"] = "http://portal.example/files/rota.apk"
        val https = entry("https://portal.example/files/rota.apk")
        // The entry has version 4 but the catalog still lists 3, so it is refused before any
        // download.
        assertEquals("Catalog changed. Refresh Apps before installing.", refusal(entry(https.getString("download_url"), 4), https))
        assertEquals("APK downloads require HTTPS.", refusal(entry("http://portal.example/files/rota.apk")))
        assertEquals("APK checksum mismatch. Installation blocked.", refusal(https))
        // The first hop is HTTPS but its redirect is HTTP, so the redirect check refuses it.
        assertEquals("APK downloads require HTTPS.", refusal(entry("https://portal.example/files/moved.apk")))
    }

    @Test fun theInstallerOutcomeIsShown() {
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending status starts the confirmation activity carried in EXTRA_INTENT.
        InstallReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, prompt))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(prompt.action, started.action)
        // NEW_TASK is required because the start comes from a receiver's context, not from an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        InstallReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("App installed. Refresh Apps to see its version.", ShadowToast.getTextOfLatestToast())
        // An intent with no status extra is treated as a failure.
        InstallReceiver().onReceive(context, Intent())
        assertEquals("Installation did not complete. Refresh Apps and try again.", ShadowToast.getTextOfLatestToast())
    }
}
