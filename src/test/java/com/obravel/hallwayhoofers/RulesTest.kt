/*
 * Checks the pieces under the screen directly. It covers code and link parsing, name length, daily
 * time windows and profile JSON. It drives SyncEngine with in-memory store, health and API fakes,
 * and checks how WordPressApi turns bad HTTP replies into errors against a local HttpServer.
 */
package com.obravel.hallwayhoofers

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on that need no screen. */
class RulesTest {
    @Test
    fun enrollmentCodesLinksAndNames() {
        // Dashes and spaces are dropped and letters upper-cased.
        assertEquals("ABCDE12345FGHIJ67890", EnrollmentLinks.normalizeCode("abcde-12345 fghij-67890"))
        // 19 characters is too short.
        assertNull(EnrollmentLinks.normalizeCode("ABCDE12345FGHIJ6789"))
        // Outer spaces are trimmed; a bare code gets a blank name, private results and the current
        // consent version.
        assertEquals(Enrollment("ABCDE12345FGHIJ67890", "", false, Challenge.CONSENT_VERSION), EnrollmentLinks.parse(" ABCDE12345FGHIJ67890 "))
        // Percent escapes and + are decoded.
        assertEquals(
            Enrollment("ABCDE12345FGHIJ67890", "Zoë O'Neil", true, "v5"),
            EnrollmentLinks.parse("https://www.stepchallenge.example/join?code=ABCDE12345FGHIJ67890&name=Zo%C3%AB+O%27Neil&public=1&consent_version=v5"),
        )
        // Links on another host, over http, or with a bad code give null.
        assertNull(EnrollmentLinks.parse("https://evil.example/join?code=ABCDE12345FGHIJ67890"))
        assertNull(EnrollmentLinks.parse("http://www.stepchallenge.example/join?code=ABCDE12345FGHIJ67890"))
        assertNull(EnrollmentLinks.parse("https://www.stepchallenge.example/join?code=SHORT"))
        // Surrounding spaces do not count; 40 letters "é" make 80 UTF-8 bytes.
        assertTrue(EnrollmentLinks.validName("  Ann  ") && EnrollmentLinks.validName("é".repeat(40)))
        assertTrue(!EnrollmentLinks.validName(" ") && !EnrollmentLinks.validName("é".repeat(41)))
    }

    @Test
    fun dayWindowsEndNowAndSkipAnEmptyToday() {
        val now = Instant.parse("2026-03-09T17:00:00Z") // 10:00 in Los Angeles, the day after the DST change
        val windows = Challenge.windows(now)
        // Seven windows, one per local date, oldest first.
        assertEquals((3..9).map { "2026-03-0$it" }, windows.map { it.date })
        // March 8 runs 23 hours, from 08:00Z to 07:00Z, because clocks move forward that day.
        assertEquals(Instant.parse("2026-03-08T08:00:00Z"), windows[5].start)
        assertEquals(Instant.parse("2026-03-09T07:00:00Z"), windows[5].end)
        // Today's window ends at the given instant, not at midnight.
        assertEquals(now, windows.last().end)
        // At local midnight today's window would be empty, so the last window is yesterday.
        assertEquals("2026-03-08", Challenge.windows(Instant.parse("2026-03-09T07:00:00Z")).last().date)
        // A second argument of 8 is refused.
        assertThrows(IllegalArgumentException::class.java) { Challenge.windows(now, 8) }
    }

    @Test
    fun profileJsonNullsDefaultsAndMissingKeys() {
        val json = JSONObject(
            """{"display_name":"Ann","public_opt_in":false,"active":true,"tracking_consent":true,"month":{"label":"May","days_remaining":3},
            "monthly_steps":10,"today_steps":null,"best_day":7,"average_per_calendar_day":1,"rank":null,"badges":["a","b"]}""",
        )
        // Null today_steps and rank stay null; the label and days remaining come from the nested
        // month.
        assertEquals(Profile("Ann", false, true, true, "May", 10, null, 7, 1, null, listOf("a", "b"), 3), ApiJson.profile(json))
        json.put("config", JSONObject().put("paused", true).put("consent_version", "v9"))
        // The config object is optional; when present it sets paused and the consent version.
        assertEquals(true to "v9", ApiJson.profile(json).let { it.paused to it.consentVersion })
        json.remove("best_day")
        // A missing required key throws instead of defaulting.
        assertThrows(JSONException::class.java) { ApiJson.profile(json) }
    }

    private class Store(
        override var token: String? = "t",
        override var uploadsEnabled: Boolean = true,
        override var lastSync: String? = null,
        override var lastNotice: String = "",
    ) : SessionStore

    /**
     * afterRead runs right after the read, so a test can change state mid-sync.
     */
    private class Health(var access: HealthAccess, var days: List<StepDay>, val afterRead: () -> Unit = {}) : HealthSource {
        override suspend fun access() = access
        override suspend fun recentDays() = days.also { afterRead() }
    }

    /**
     * sync pairs each sent day with the status at the same position. zip stops at the shorter
     * list, so one status for two days returns one result. profile throws refresh only after sync
     * has recorded days, so only a read after the upload fails.
     */
    private class Api(var profile: Profile, var statuses: List<String>, var refresh: Exception? = null) : ChallengeApi {
        var sent: List<StepDay>? = null
        override suspend fun enroll(enrollment: Enrollment) = throw UnsupportedOperationException()
        override suspend fun sync(token: String, days: List<StepDay>) = days.zip(statuses) { day, status -> DayResult(day.date, status) }.also { sent = days }
        override suspend fun profile(token: String) = if (sent != null && refresh != null) throw refresh!! else profile
        override suspend fun sharing(token: String, enabled: Boolean, consentVersion: String) = profile
        override suspend fun disconnect(token: String) = true
        override suspend fun delete(token: String) = true
    }

    private val allowed = HealthAccess(Availability.AVAILABLE, steps = true, backgroundSupported = true, backgroundGranted = true)
    private val profile = Profile("Ann", true, true, true, "May", 0, null, 0, 0, 1, emptyList(), 3)
    private val days = listOf(StepDay("2026-05-01", 100, "s"), StepDay("2026-05-02", 200, "s"))

    /**
     * By default there is a token, every permission, two days and the statuses accepted then
     * stale.
     */
    private fun sync(store: Store = Store(), health: Health = Health(allowed, days), api: Api = Api(profile, listOf("accepted", "stale")), background: Boolean = false) =
        runBlocking { SyncEngine(api, health, store).sync(background) }

    @Test
    fun syncSendsNothingWhenItMayNot() {
        assertEquals("Join the challenge to share steps.", sync(Store(token = null)).message)
        assertEquals("Step sharing is paused on this phone.", sync(Store(uploadsEnabled = false)).message)
        val noBackground = Health(allowed.copy(backgroundGranted = false), days)
        // A background run needs background read permission.
        assertEquals("Allow Steps in Health Connect, then open the app to sync.", sync(health = noBackground, background = true).message)
        // A paused profile stops the sync before any upload.
        assertEquals("The challenge is paused for this participant. Contact staff.", sync(api = Api(profile.copy(paused = true), emptyList())).message)
        assertEquals("No readable steps yet. No totals were sent.", sync(health = Health(allowed, emptyList())).message)
        val store = Store()
        val switchedOff = Health(allowed, days) { store.uploadsEnabled = false }
        // Uploads are switched off after the read, so nothing is sent.
        assertEquals("Step sharing stopped. Nothing uploaded.", sync(store, switchedOff).message)
        // The same date twice.
        assertThrows(IllegalArgumentException::class.java) { sync(health = Health(allowed, days + days[0])) }
        // 250,001 steps on one day.
        assertThrows(UserIssue::class.java) { sync(health = Health(allowed, listOf(StepDay("2026-05-01", 250_001, "s")))) }
        // Fewer results than days, then an unknown status.
        assertThrows(UserIssue::class.java) { sync(api = Api(profile, listOf("accepted"))) }
        assertThrows(UserIssue::class.java) { sync(api = Api(profile, listOf("accepted", "lost"))) }
    }

    @Test
    fun syncStatusesNoticesAndRefresh() {
        val store = Store()
        // A held day gives the review notice, stored as lastNotice, and lastSync is set.
        assertEquals("Steps sent. Some totals are waiting for staff review.", sync(store, api = Api(profile, listOf("held", "stale"))).message)
        assertEquals("Steps sent. Some totals are waiting for staff review.", store.lastNotice)
        assertTrue(store.lastSync != null)
        val untouched = Store()
        // When every day is stale, lastSync stays unset.
        assertEquals("Your challenge already has these readings.", sync(untouched, api = Api(profile, listOf("stale", "stale"))).message)
        assertNull(untouched.lastSync)
        val closed = sync(api = Api(profile, listOf("closed", "before_start")))
        assertEquals("No new totals accepted. These dates are before your start date or in a closed month.", closed.message)
        // An IOException on the profile read keeps the success text with a note. The profile is
        // the one read before upload.
        val offline = sync(api = Api(profile, listOf("accepted", "stale"), IOException()))
        assertEquals("Steps synchronized with Valley Heights. Competition totals could not refresh.", offline.message)
        assertEquals(profile, offline.profile)
        // A 401 on that read propagates to the caller.
        assertThrows(ApiException::class.java) { sync(api = Api(profile, listOf("accepted", "stale"), ApiException(401, "gone"))) }
    }

    @Test
    fun wordPressApiErrors() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val replies = mapOf(
            "/enroll" to (200 to """{"token":"NOT-HEX","profile":{}}"""),
            "/me" to (403 to """{"message":"  "}"""),
            "/sync" to (500 to "<html>"),
            "/me/consent" to (302 to ""),
            "/me/disconnect" to (200 to "not json"),
            "/big" to (200 to "x".repeat(600_000)),
        )
        replies.forEach { (path, reply) ->
            server.createContext(path) { exchange ->
                exchange.requestBody.readAllBytes()
                // A length of -1 sends no body. String length equals byte length for these ASCII
                // replies.
                exchange.sendResponseHeaders(reply.first, if (reply.second.isEmpty()) -1 else reply.second.length.toLong())
                exchange.responseBody.use { it.write(reply.second.toByteArray()) }
            }
        }
        server.start()
        val api = WordPressApi("http://127.0.0.1:${server.address.port}/")
        fun failure(call: suspend () -> Any) = runCatching { runBlocking { call() } }.exceptionOrNull()!!
        try {
            // A token that is not hex gives a UserIssue; a blank server message gives the generic
            // HTTP text.
            assertTrue(failure { api.enroll(Enrollment("C", "Ann", false, "v")) } is UserIssue)
            assertEquals(403 to "Northwind Commons returned HTTP 403. Try again later.", (failure { api.profile("t") } as ApiException).let { it.status to it.message })
            assertEquals(500, (failure { api.sync("t", emptyList()) } as ApiException).status)
            assertEquals(302, (failure { api.sharing("t", true, "v") } as ApiException).status)
            // A 200 reply that is not JSON is reported as unreadable.
            assertEquals("Northwind Commons returned an unreadable response.", failure { api.disconnect("t") }.message)
            // The base URL points at /big, so the call gets the 600,000-byte reply.
            assertEquals("The server response was too large.", failure { WordPressApi("http://127.0.0.1:${server.address.port}/big").delete("t") }.message)
        } finally {
            server.stop(0)
        }
    }
}
