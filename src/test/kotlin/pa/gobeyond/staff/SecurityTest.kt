/*
 * Plain JUnit tests of Security's helpers, each given fixed inputs at the edges of its rule: the
 * login-state window, redirect resolution and limits, office presence and instant expiry.
 */
package pa.gobeyond.staff

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecurityTest {
    @Test fun loginStateMatchesOnlyOneFreshStateFromThisServer() {
        val now = 1_800_000_000_000L
        val server = "https://portal.example"
        // now minus 600000 ms is exactly ten minutes old and still inside the window.
        assertTrue(Security.loginStateMatches(listOf("s"), "s", now - 600_000, now, server, server))
        assertFalse(Security.loginStateMatches(listOf("s", "s"), "s", now, now, server, server))
        assertFalse(Security.loginStateMatches(listOf("t"), "s", now, now, server, server))
        // One millisecond older, 600001, falls outside 0..600000.
        assertFalse(Security.loginStateMatches(listOf("s"), "s", now - 600_001, now, server, server))
        // A sign-in created in the future gives a negative age of -1 and is refused.
        assertFalse(Security.loginStateMatches(listOf("s"), "s", now + 1, now, server, server))
        assertFalse(Security.loginStateMatches(listOf("s"), "s", now, now, "https://other.example", server))
    }

    @Test fun redirectResolvesRelativeHopsAndRefusesHttpLoopsAndTooManyHops() {
        val start = "https://portal.example/files/a.apk"
        // A relative hop resolves against the current URL's directory.
        assertEquals("https://portal.example/files/b.apk", Security.redirect(start, "b.apk", setOf(start)))
        assertThrows(IllegalArgumentException::class.java) { Security.redirect(start, "http://portal.example/files/b.apk", setOf(start)) }
        assertThrows(IllegalArgumentException::class.java) { Security.redirect(start, "a.apk", setOf(start)) }
        // Six URLs, 0 through 5, so the visited size of 6 is over the limit of 5.
        val fiveHops = (0..5).map { "https://portal.example/files/$it.apk" }.toSet()
        assertThrows(IllegalArgumentException::class.java) { Security.redirect(start, "b.apk", fiveHops) }
    }

    @Test fun presenceIsOfficeUnknownOrAway() {
        val office = setOf("Office" to "02:00:5e:10:00:01")
        // The BSSID matches with case ignored; the SSID must match exactly.
        assertEquals("office", Security.presence("Office", "02:00:5E:10:00:01", office, true, true))
        // On Wi-Fi without location access the network cannot be read, so presence is unknown, not
        // away.
        assertEquals("unknown", Security.presence(null, null, office, true, false))
        assertEquals("away", Security.presence("Cafe", "02:00:5e:10:00:02", office, true, true))
    }

    @Test fun expiredOnlyAtOrBeforeNow() {
        assertFalse(Security.expired(null))
        assertTrue(Security.expired("2020-01-01T00:00:00Z"))
        assertFalse(Security.expired("2099-01-01T00:00:00Z"))
    }
}
