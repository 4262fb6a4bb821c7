package com.obravel.hallwayhoofers.stubs

import com.obravel.hallwayhoofers.Challenge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the challenge's WordPress plugin mobile endpoints, on loopback, for tests and the start command. */
class ChallengeServer(codes: List<String>, private val start: LocalDate? = null) : Closeable {
    private class Member(val name: String, var public: Boolean, var consent: String, var token: String?) {
        val days = sortedMapOf<LocalDate, Long>()
    }

    private class Fail(val status: Int, message: String) : Exception(message)

    private val issued = codes.associateWith { false }.toMutableMap()
    private val members = mutableListOf<Member>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url = "http://127.0.0.1:${server.address.port}$PREFIX"

    init {
        server.createContext(PREFIX, ::handle)
        server.start()
    }

    /** The daily totals (ISO date -> steps) stored for the participant with this display name. */
    @Synchronized
    fun totals(name: String): Map<String, Long> =
        members.firstOrNull { it.name == name }?.days?.mapKeys { it.key.toString() }.orEmpty()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val (status, answer) = try {
            val call = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix(PREFIX)
            200 to synchronized(this) { route(call, JSONObject(text.ifBlank { "{}" }), auth) }
        } catch (e: Exception) {
            val fail = e as? Fail ?: Fail(400, "The request could not be read.")
            fail.status to JSONObject().put("message", fail.message)
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, body: JSONObject, auth: String?): JSONObject {
        val me = { members.firstOrNull { it.token != null && auth == "Bearer ${it.token}" } ?: throw Fail(401, GONE) }
        return when (call) {
            "POST enroll" -> enroll(body)
            "GET me" -> profile(me())
            "POST sync" -> sync(me(), body.getJSONArray("days"))
            "POST me/consent" -> me().let {
                it.public = body.getBoolean("public_opt_in")
                it.consent = body.getString("consent_version")
                profile(it)
            }
            "POST me/disconnect" -> me().let {
                it.public = false
                it.token = null
                JSONObject().put("disconnected", true)
            }
            "DELETE me" -> me().let {
                if (!body.optBoolean("confirm_delete")) throw Fail(400, "Confirm the deletion first.")
                members.remove(it)
                JSONObject().put("deleted", true)
            }
            else -> throw Fail(404, "This endpoint does not exist.")
        }
    }

    private fun enroll(body: JSONObject): JSONObject {
        val code = body.optString("code")
        val status = if (issued[code] == true) 409 else 404
        if (issued[code] != false) throw Fail(status, "This enrollment code is not valid. Ask staff for a new one.")
        val name = body.optString("display_name").trim()
        if (name.isEmpty()) throw Fail(400, "Enter a display name.")
        if (!body.optBoolean("tracking_consent")) throw Fail(400, "Step tracking consent is required.")
        val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val member = Member(name, body.optBoolean("public_opt_in"), body.optString("consent_version"), token)
        issued[code] = true
        members.add(member)
        return JSONObject().put("token", token).put("profile", profile(member))
    }

    private fun sync(member: Member, list: JSONArray): JSONObject {
        val month = LocalDate.now(Challenge.zone).withDayOfMonth(1)
        val days = (0 until list.length()).map { list.getJSONObject(it) }.map {
            val date = runCatching { LocalDate.parse(it.getString("date")) }.getOrNull()
            val steps = it.getLong("steps")
            if (date == null || steps !in 0..250_000) throw Fail(400, "A synced day has a bad date or step count.")
            date to steps
        }
        val results = days.map { (date, steps) ->
            val status = when {
                date < month -> "closed"
                date < (start ?: month) -> "before_start"
                member.days[date] == steps -> "stale"
                else -> "accepted".also { member.days[date] = steps }
            }
            JSONObject().put("date", date.toString()).put("status", status)
        }
        return JSONObject().put("results", JSONArray(results))
    }

    private fun profile(member: Member): JSONObject {
        val today = LocalDate.now(Challenge.zone)
        val days = monthly(member, today)
        val steps = days.sum()
        val rank = if (member.public) 1 + members.count { it.public && monthly(it, today).sum() > steps } else null
        val month = JSONObject().put("label", today.format(LABEL))
            .put("days_remaining", today.lengthOfMonth() - today.dayOfMonth)
        val config = JSONObject().put("paused", false).put("consent_version", Challenge.CONSENT_VERSION)
        return JSONObject().put("display_name", member.name).put("public_opt_in", member.public)
            .put("active", true).put("tracking_consent", member.consent == Challenge.CONSENT_VERSION)
            .put("month", month).put("monthly_steps", steps).put("today_steps", member.days[today] ?: JSONObject.NULL)
            .put("best_day", days.maxOrNull() ?: 0L).put("average_per_calendar_day", steps / today.dayOfMonth)
            .put("rank", rank ?: JSONObject.NULL).put("config", config)
            .put("badges", JSONArray(if (steps >= 50_000) listOf("50K month") else emptyList()))
    }

    private fun monthly(member: Member, today: LocalDate) =
        member.days.filterKeys { it.year == today.year && it.month == today.month }.values

    private companion object {
        const val PREFIX = "/wp-json/hallway-hoofers/v1/"
        const val GONE = "This phone is no longer connected to the challenge. Join again with a new code."
        val LABEL: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)
    }
}
