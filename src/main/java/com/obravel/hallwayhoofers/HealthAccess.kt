package com.obravel.hallwayhoofers

/**
 * What Health Connect allows right now; the defaults are the state before anything was asked.
 */
data class HealthAccess(
    val availability: Availability = Availability.UNAVAILABLE,
    val steps: Boolean = false,
    val backgroundSupported: Boolean = false,
    val backgroundGranted: Boolean = false,
)
