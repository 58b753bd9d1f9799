/*
 * Checks, without Android, the pure rules of LicenseSnapshot: when it unlocks, when offline grace
 * holds and when an online refresh is due. It also checks how LicenseApiChecker turns server
 * answers into a status and a message. The last two tests make real HTTP calls, one to a JDK
 * HttpServer on a loopback port and one to a port that was just freed.
 */
package pl.garvorio.webflowmanual

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    /**
     * Snapshot of an accepted check at time 1000 ms; each test changes one field with copy.
     */
    private val accepted = LicenseSnapshot("KEY", LicenseStatus.ACTIVE, lastSuccessfulVerificationAtMs = 1000L)

    @Test
    fun refusedStatusesBlockDespiteARecentCheck() {
        listOf(LicenseStatus.INVALID, LicenseStatus.INACTIVE, LicenseStatus.EXPIRED).forEach {
            assertFalse(accepted.copy(lastStatus = it).isUnlocked(1000L, 500L))
        }
        assertTrue(accepted.copy(lastStatus = LicenseStatus.NETWORK_ERROR).isUnlocked(1200L, 500L))
    }

    @Test
    fun offlineGraceEndsInclusivelyAndNotBeforeTheCheck() {
        // With a 500 ms window, grace covers 1000 to 1500 inclusive. 1501 and 999 (a clock before
        // the check) fall outside, and a blank key or a zero check time never unlocks.
        assertTrue(accepted.hasOfflineGrace(1500L, 500L))
        assertFalse(accepted.hasOfflineGrace(1501L, 500L))
        assertFalse(accepted.hasOfflineGrace(999L, 500L))
        assertFalse(accepted.copy(key = " ").hasOfflineGrace(1000L, 500L))
        assertFalse(accepted.copy(lastSuccessfulVerificationAtMs = 0L).isUnlocked(0L, 500L))
        assertEquals(1500L, accepted.offlineGraceDeadlineAtMs(500L))
    }

    @Test
    fun refreshIsDueAfterTheIntervalOrAnyDoubt() {
        // With a 100 ms interval, a refresh is due from 1100 on, on a clock before the check,
        // after any non-active status, or with no check time; an empty key never asks for one.
        assertFalse(accepted.needsOnlineRefresh(1099L, 100L))
        assertTrue(accepted.needsOnlineRefresh(1100L, 100L))
        assertTrue(accepted.needsOnlineRefresh(999L, 100L))
        assertTrue(accepted.copy(lastStatus = LicenseStatus.NETWORK_ERROR).needsOnlineRefresh(1001L, 100L))
        assertTrue(accepted.copy(lastStatus = LicenseStatus.INVALID).needsOnlineRefresh(1001L, 100L))
        assertTrue(accepted.copy(lastSuccessfulVerificationAtMs = 0L).needsOnlineRefresh(1L, 100L))
        assertFalse(accepted.copy(key = "").needsOnlineRefresh(5000L, 100L))
    }

    @Test
    fun acceptedAnswerGivesActiveWithExpiryAndDaysLeft() {
        // Only valid true gives ACTIVE; valid false inside a success answer counts as a network
        // error, not a refusal.
        val result = LicenseApiChecker.parseSuccessResponse("""{"valid":true,"expires":"2027-01-31","days_left":45}""")
        assertEquals(LicenseStatus.ACTIVE, result.status)
        assertEquals("2027-01-31", result.expires)
        assertEquals(45, result.daysLeft)
        assertEquals("Licencja aktywna do 2027-01-31, pozostalo 45 dni.", result.message)
        assertEquals(LicenseStatus.NETWORK_ERROR, LicenseApiChecker.parseSuccessResponse("""{"valid":false}""").status)
    }

    @Test
    fun failuresAreClassifiedByTheirWordsThenByHttpCode() {
        // Words in the body (inactive, expired) decide before the HTTP code. The message is a
        // fixed prefix plus the error or message field, or the text of an HTML body with its
        // whitespace collapsed. Without such words, 404 falls back to INVALID and a plain 500 to
        // NETWORK_ERROR.
        val inactive = LicenseApiChecker.parseFailureResponse("""{"error":"Key is inactive"}""", 403)
        assertEquals(LicenseStatus.INACTIVE, inactive.status)
        assertEquals("Klucz licencyjny jest nieaktywny. Key is inactive", inactive.message)
        assertEquals(LicenseStatus.EXPIRED, LicenseApiChecker.parseFailureResponse("""{"message":"License expired"}""", 500).status)
        val html = LicenseApiChecker.parseFailureResponse("<html><body><h1>404\n Not   Found</h1></body></html>", 404)
        assertEquals(LicenseStatus.INVALID, html.status)
        assertEquals("Klucz licencyjny jest niepoprawny. 404 Not Found", html.message)
        assertEquals(LicenseStatus.NETWORK_ERROR, LicenseApiChecker.parseFailureResponse("Internal error", 500).status)
    }

    @Test
    fun verifyPostsTheKeyAsJson() {
        var body = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the request body and answers 404 with an error field.
        server.createContext("/check") { exchange ->
            body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = """{"valid":false,"error":"Key not found"}""".toByteArray()
            exchange.sendResponseHeaders(404, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            // The key is trimmed and then JSON-escaped, so the quote, backslash and tab arrive
            // escaped in the body.
            val result = LicenseApiChecker("http://127.0.0.1:${server.address.port}/check").verify(" A\"B\\C\tD\n ")
            assertEquals(LicenseStatus.INVALID, result.status)
            assertEquals("Klucz licencyjny jest niepoprawny. Key not found", result.message)
            assertEquals("""{"key":"A\"B\\C\tD"}""", body)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun unreachableServerIsANetworkError() {
        val checker = LicenseApiChecker("http://127.0.0.1:${closedPort()}/check")
        assertEquals(LicenseStatus.NETWORK_ERROR, checker.verify("KEY").status)
        // A blank key is refused as INVALID before any connection, so it never turns into a
        // network error.
        assertEquals(LicenseStatus.INVALID, checker.verify("  ").status)
    }
}
