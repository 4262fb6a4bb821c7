/*
 * Sends JSON requests to a remote API at base plus a path, and turns the responses into
 * enrollment, profile and sync results through ApiJson. Every public method goes through the
 * private request helper. That helper runs on the IO dispatcher and adds a bearer token when one
 * is given. It throws ApiException for non-2xx statuses and UserIssue for oversized or unparseable
 * bodies. enroll returns the token that the other methods send.
 */
package com.obravel.hallwayhoofers

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** HTTP implementation of the WordPress plugin's mobile endpoints. */
class WordPressApi(private val base: String = Challenge.API) : ChallengeApi {
    override suspend fun enroll(enrollment: Enrollment): EnrollmentResult {
        val response = request("enroll", "POST", ApiJson.enrollment(enrollment))
        val token = response.getString("token")
        // The token must be exactly 64 lowercase hex characters, so uppercase or differently sized
        // tokens are rejected before reaching the caller.
        if (!token.matches(Regex("[a-f0-9]{64}"))) {
            throw UserIssue("The server returned an invalid device authorization. Ask staff for a new code.")
        }
        return EnrollmentResult(token, ApiJson.profile(response.getJSONObject("profile")))
    }

    override suspend fun profile(token: String): Profile {
        val response = request("me", "GET", token = token)
        return ApiJson.profile(response)
    }

    override suspend fun sync(
        token: String,
        days: List<StepDay>,
    ): List<DayResult> {
        val response = request("sync", "POST", ApiJson.sync(days), token)
        val results = response.getJSONArray("results")
        // Entries map to DayResults in array order, and a missing date or status makes getString
        // throw, which fails the whole sync.
        return (0 until results.length()).map {
            val item = results.getJSONObject(it)
            DayResult(item.getString("date"), item.getString("status"))
        }
    }

    override suspend fun disconnect(token: String): Boolean {
        return request("me/disconnect", "POST", JSONObject(), token).getBoolean("disconnected")
    }

    override suspend fun delete(token: String): Boolean {
        val body = JSONObject().put("confirm_delete", true)
        return request("me", "DELETE", body, token).getBoolean("deleted")
    }

    override suspend fun sharing(
        token: String,
        enabled: Boolean,
        consentVersion: String,
    ): Profile {
        val body = JSONObject()
            .put("public_opt_in", enabled)
            .put("consent_version", consentVersion)
        return ApiJson.profile(request("me/consent", "POST", body, token))
    }

    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The path is appended directly, so base must already end with a separator, for example a
        // base ending in "/" followed by "me/consent".
        val connection = URL("$base$path")
            .openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status falls into the non-2xx branch below and
            // becomes an ApiException.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.useCaches = false
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val status = connection.responseCode
            // errorStream can be null when there is no error body, and that case ends up as an
            // empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val rawBody = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    val chunk = CharArray(4096)
                    val text = StringBuilder()
                    while (true) {
                        val read = reader.read(chunk)
                        if (read < 0) break
                        text.appendRange(chunk, 0, read)
                        // The limit is checked after each read of up to 4096 characters, so the
                        // text can pass 512,000 by less than one chunk before the throw.
                        if (text.length > 512_000) {
                            throw UserIssue("The server response was too large.")
                        }
                    }
                    text.toString()
                }
            }.orEmpty()

            // A parse failure becomes null rather than an exception, so an error status with a
            // non-JSON body still reports its status code.
            val json = runCatching { JSONObject(rawBody) }.getOrNull()
            if (status !in 200..299) {
                // The server's message is used only when it is non-blank, and it is cut to 400
                // characters; otherwise a generic message with the status is used.
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }?.take(400)
                    ?: "Northwind Commons returned HTTP $status. Try again later."
                throw ApiException(status, message)
            }
            // A 2xx response with an empty or non-JSON body is treated as an error, because every
            // caller reads fields from the object.
            json ?: throw UserIssue("Northwind Commons returned an unreadable response.")
        } finally {
            // disconnect runs on every path, including when one of the exceptions above is thrown.
            connection.disconnect()
        }
    }
}
