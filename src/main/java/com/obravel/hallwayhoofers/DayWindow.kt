/*
 * One local calendar day's instant range, with its ISO date.
 */
package com.obravel.hallwayhoofers

import java.time.Instant

data class DayWindow(val date: String, val start: Instant, val end: Instant)
