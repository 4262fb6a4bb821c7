/*
 * Converts between app models and challenge API JSON using org.json. enrollment and sync build
 * request bodies, and profile parses a response into a Profile. Most fields are required, so a
 * missing one throws JSONException, while config may be absent.
 */
package com.obravel.hallwayhoofers

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiJson {
    @Throws(JSONException::class)
    fun enrollment(value: Enrollment) = JSONObject()
        .put("code", value.code).put("display_name", value.name.trim()).put("tracking_consent", true)
        .put("public_opt_in", value.public).put("consent_version", value.consentVersion).put("platform", "android")

    @Throws(JSONException::class)
    fun sync(days: List<StepDay>) = JSONObject().put("timezone", Challenge.zone.id).put(
        "days",
        JSONArray().apply {
            days.forEach { put(JSONObject().put("date", it.date).put("steps", it.steps).put("sampled_at", it.sampledAt)) }
        },
    )

    fun profile(json: JSONObject): Profile {
        val month = json.getJSONObject("month")
        // With no config object, paused defaults to false and the consent version falls back to
        // Challenge.CONSENT_VERSION.
        val config = json.optJSONObject("config")
        return Profile(
            name = json.getString("display_name"), public = json.getBoolean("public_opt_in"),
            active = json.getBoolean("active"), consent = json.getBoolean("tracking_consent"),
            monthLabel = month.getString("label"), monthSteps = json.getLong("monthly_steps"),
            todaySteps = if (json.isNull("today_steps")) null else json.getLong("today_steps"),
            best = json.getLong("best_day"), average = json.getLong("average_per_calendar_day"),
            rank = if (json.isNull("rank")) null else json.getInt("rank"),
            badges = (0 until json.getJSONArray("badges").length()).map { index -> json.getJSONArray("badges").getString(index) },
            daysRemaining = month.getInt("days_remaining"), paused = config?.optBoolean("paused") ?: false,
            consentVersion = config?.optString("consent_version", Challenge.CONSENT_VERSION) ?: Challenge.CONSENT_VERSION,
        )
    }
}
