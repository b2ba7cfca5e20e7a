/*
 * Robolectric tests of Api's session handling against local stub servers. Each test starts from
 * fresh servers and a signed-in Api, then edits the stored session JSON to force the refresh,
 * rejection and logout paths. The tests check that a refused refresh or a rejected access token
 * ends the session and reports the server's status, that allInbox merges pages by id with later
 * versions and deletions winning, and that logout clears the local session when the server is
 * down.
 */
package pa.gobeyond.staff

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StaffServer
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var api: Api

    @Before fun signedIn() {
        freshServers()
        api = signIn(RuntimeEnvironment.getApplication())
    }

    /**
     * Rewrites one field of the stored session so a test can fake an expiry or a bad token without
     * touching the server.
     */
    private fun session(change: JSONObject.() -> Unit) =
        api.secure.write("session", JSONObject(api.secure.read("session")!!).apply(change).toString())

    @Test fun anExpiredAccessTokenIsRefreshedAndARefusedRefreshEndsTheSession() {
        val first = api.accessToken()
        // An expires of 0 makes the token stale, so the next request refreshes it and the stored
        // access token changes.
        session { put("expires", 0) }
        api.request("/v1/me")
        assertNotEquals(first, JSONObject(api.secure.read("session")!!).getString("access_token"))
        // The stub refuses an unknown refresh token with 400, which surfaces as ApiFailure and
        // leaves the Api signed out.
        session { put("expires", 0).put("refresh_token", "unknown") }
        assertEquals(400, assertThrows(ApiFailure::class.java) { api.request("/v1/me") }.status)
        assertFalse(api.signedIn())
    }

    @Test fun aRejectedAccessTokenEndsTheSession() {
        session { put("access_token", "unknown") }
        assertEquals(401, assertThrows(ApiFailure::class.java) { api.request("/v1/me") }.status)
        assertFalse(api.signedIn())
    }

    @Test fun allInboxMergesPagesAndRefusesACursorThatDoesNotAdvance() {
        StaffServer.inbox += listOf(item("a", "First"), item("b", "Second"), item("a", "First, edited"), item("c", "Third"),
            JSONObject().put("id", "b").put("deleted", true))
        assertEquals(listOf("a" to "First, edited", "c" to "Third"), api.allInbox().map { it.getString("id") to it.getString("title") })
        StaffServer.inbox.clear()
        StaffServer.inbox += listOf(item("x", "X"), item("y", "Y"), item("z", "Z"), item("y", "Y again"), item("w", "W"))
        assertEquals("Inbox pagination did not advance.", assertThrows(IllegalArgumentException::class.java) { api.allInbox() }.message)
    }

    @Test fun logoutWithoutTheServerStillClearsTheSession() {
        // Restarted in finally so later tests still have servers.
        Stubs.stop()
        try {
            assertFalse(api.logout())
            assertFalse(api.signedIn())
        } finally { Stubs.start() }
    }
}
