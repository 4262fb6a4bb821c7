package com.obravel.hallwayhoofers

/**
 * The device token and starting profile the server returns for a new participant.
 */
data class EnrollmentResult(val token: String, val profile: Profile)
