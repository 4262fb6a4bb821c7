package com.obravel.hallwayhoofers

/**
 * What a participant sends to join: the bare code, display name, public choice and consent version.
 */
data class Enrollment(val code: String, val name: String, val public: Boolean, val consentVersion: String)
