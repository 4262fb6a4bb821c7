/*
 * Suspending calls to the challenge server. Every call except enroll takes a session token.
 */
package com.obravel.hallwayhoofers

import org.json.JSONException

interface ChallengeApi {
    @Throws(UserIssue::class, JSONException::class)
    suspend fun enroll(enrollment: Enrollment): EnrollmentResult
    @Throws(JSONException::class)
    suspend fun sync(token: String, days: List<StepDay>): List<DayResult>
    suspend fun profile(token: String): Profile
    suspend fun sharing(token: String, enabled: Boolean, consentVersion: String): Profile
    @Throws(JSONException::class)
    suspend fun disconnect(token: String): Boolean
    @Throws(JSONException::class)
    suspend fun delete(token: String): Boolean
}
