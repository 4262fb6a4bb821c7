package com.obravel.hallwayhoofers

/**
 * todaySteps and rank may be null; paused defaults to false, consentVersion to Challenge.CONSENT_VERSION.
 */
data class Profile(
    val name: String,
    val public: Boolean,
    val active: Boolean,
    val consent: Boolean,
    val monthLabel: String,
    val monthSteps: Long,
    val todaySteps: Long?,
    val best: Long,
    val average: Long,
    val rank: Int?,
    val badges: List<String>,
    val daysRemaining: Int,
    val paused: Boolean = false,
    val consentVersion: String = Challenge.CONSENT_VERSION
)
