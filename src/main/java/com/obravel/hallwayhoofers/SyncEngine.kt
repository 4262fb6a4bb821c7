/*
 * Uploads recent daily step totals to the challenge server, with a mutex so only one sync runs at
 * a time. Each call checks the stored token, the upload setting, Health access and the server
 * profile in turn. At the first failed check it returns a SyncOutcome with a user message. Days
 * are validated and access is rechecked just before upload, and the server's results must cover
 * exactly the dates sent.
 */
package com.obravel.hallwayhoofers

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    val api: ChallengeApi,
    val health: HealthSource,
    val store: SessionStore,
) {
    /**
     * Serializes sync calls, so one call's checks and upload never interleave with another's.
     */
    val mutex = Mutex()

    suspend fun sync(background: Boolean = false, preparedDays: List<StepDay>? = null): SyncOutcome = mutex.withLock {
        val token = store.token ?: return@withLock SyncOutcome(null, emptyList(), "Join the challenge to share steps.")
        if (!store.uploadsEnabled) return@withLock SyncOutcome(null, emptyList(), "Step sharing is paused on this phone.")
        val access = health.access()
        // Background runs also need background reading to be both supported and granted, while
        // foreground runs need only step access.
        if (!access.steps || (background && !(access.backgroundSupported && access.backgroundGranted))) {
            return@withLock SyncOutcome(null, emptyList(), "Allow Steps in Health Connect, then open the app to sync.")
        }
        val profile = api.profile(token)
        if (!profile.active || !profile.consent || profile.paused) {
            return@withLock SyncOutcome(profile, emptyList(), "The challenge is paused for this participant. Contact staff.")
        }
        val days = preparedDays ?: health.recentDays()
        if (days.isEmpty()) return@withLock SyncOutcome(profile, days, "No readable steps yet. No totals were sent.")
        // Throws IllegalArgumentException for more than seven days or any repeated date, before
        // anything is uploaded.
        require(days.size <= 7 && days.map { it.date }.distinct().size == days.size)
        for (day in days) {
            if (day.steps !in 0L..250_000L) throw UserIssue("A step total is outside the allowed range. Ask staff for help.")
        }
        // Checked again because the token, the upload setting or permissions may change while the
        // profile and day reads are in progress.
        val currentAccess = health.access()
        if (store.token != token || !store.uploadsEnabled || !currentAccess.steps || (background && !currentAccess.backgroundGranted)) {
            return@withLock SyncOutcome(profile, emptyList(), "Step sharing stopped. Nothing uploaded.")
        }
        val results = api.sync(token, days)
        if (results.size != days.size || results.map { it.date }.toSet() != days.map { it.date }.toSet() ||
            results.any { it.status !in setOf("accepted", "held", "overridden", "stale", "closed", "before_start") }
        ) throw UserIssue("The server did not confirm all dates. Try Sync now again.")
        val accepted = results.any { it.status in setOf("accepted", "held", "overridden") }
        val status = when {
            results.any { it.status == "held" } -> "Steps sent. Some totals are waiting for staff review."
            accepted -> "Steps synchronized with Valley Heights."
            // Reached only when nothing was held or accepted; any closed or before_start result
            // picks this message, and only all-stale results fall through.
            results.any { it.status != "stale" } -> "No new totals accepted. These dates are before your start date or in a closed month."
            else -> "Your challenge already has these readings."
        }
        if (accepted) store.lastSync = Challenge.stamp(Instant.now())
        store.lastNotice = status
        // Refreshing the profile is best-effort; only an unauthorized response is rethrown.
        val refreshed = try { api.profile(token) } catch (_: IOException) { null } catch (error: ApiException) {
            if (error.status == 401) throw error
            null
        }
        // When the refresh fails, the first profile is returned and the notice gains an extra
        // sentence, but the stored lastNotice keeps the plain status.
        SyncOutcome(refreshed ?: profile, days, if (refreshed == null) "$status Competition totals could not refresh." else status)
    }
}
