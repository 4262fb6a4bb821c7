/*
 * Holds one immutable snapshot of what the screen shows. Its defaults describe an idle,
 * disconnected, non-demo start with no profile, no step days and no refresh time yet.
 */
package com.obravel.hallwayhoofers

import java.time.Instant

data class ScreenState(
    val busy: Boolean = false,
    val access: HealthAccess = HealthAccess(),
    val recentDays: List<StepDay> = emptyList(),
    val lastRefreshed: Instant? = null,
    val profile: Profile? = null,
    val connected: Boolean = false,
    val paused: Boolean = false,
    val notice: String = "",
    val error: Boolean = false,
    val healthNote: String = "Connect Health Connect to view your steps.",
    val lastSync: String? = null,
    val demo: Boolean = false,
    val enrolling: Boolean = false
)
