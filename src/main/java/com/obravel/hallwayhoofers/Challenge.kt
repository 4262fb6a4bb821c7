/*
 * Pins the challenge calendar to one time zone. It splits recent days into per-day instant ranges,
 * with none reaching past now.
 */
package com.obravel.hallwayhoofers

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object Challenge {
    const val CONSENT_VERSION = "2026-09-08-v4"
    const val SITE = "https://www.stepchallenge.example"
    const val API = "$SITE/wp-json/hallway-hoofers/v1/"
    val zone: ZoneId = ZoneId.of("America/Los_Angeles")

    fun today(now: Instant = Instant.now()): LocalDate = now.atZone(zone).toLocalDate()

    fun windows(now: Instant, days: Int = 7): List<DayWindow> {
        require(days in 1..7)
        val today = today(now)
        // Oldest first: for days=7 the offsets run 6 down to 0, so today comes last. Today's
        // window ends at now, and it is dropped if now is exactly midnight.
        return (days - 1 downTo 0).mapNotNull { offset ->
            val date = today.minusDays(offset.toLong())
            val start = date.atStartOfDay(zone).toInstant()
            val end = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), now)
            if (end <= start) null else DayWindow(date.toString(), start, end)
        }
    }

    /**
     * An ISO-8601 instant truncated to milliseconds.
     */
    fun stamp(now: Instant): String = now.truncatedTo(ChronoUnit.MILLIS).toString()
}
