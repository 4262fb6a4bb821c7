package com.obravel.hallwayhoofers

import java.time.Instant

/**
 * Every field has a default, so ScreenState() is the starting screen: not busy, no days, no
 * profile, no error.
 */
data class ScreenState(
    val busy: Boolean = false,
    val access: HealthAccess = HealthAccess(),
    val days: List<StepDay> = emptyList(),
    val readAt: Instant? = null,
    val profile: Profile? = null,
    val connected: Boolean = false,
    val paused: Boolean = false,
    val message: String = "",
    val error: Boolean = false,
    val healthMessage: String = "Connect Health Connect to view your steps.",
    val lastSync: String? = null,
    val demo: Boolean = false,
    val enrollmentOpen: Boolean = false
)
