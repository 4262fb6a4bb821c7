/*
 * Turns pasted text or an opened link into an Enrollment. A bare code is tried first; anything
 * else must be an https link to the challenge site's host with a valid code in its query.
 */
package com.obravel.hallwayhoofers

import java.net.URI
import java.net.URLDecoder

object EnrollmentLinks {
    /**
     * Spaces and dashes between groups are dropped and letters upper-cased; anything but 20 letters
     * and digits is rejected.
     */
    fun normalizeCode(text: String): String? =
        text.filter { it != ' ' && it != '-' }.uppercase().takeIf { it.matches(Regex("[A-Z0-9]{20}")) }

    /**
     * Takes a bare code, or a staff link on the challenge site: https://<site>/...?code=&name=&public=&consent_version=.
     * Only the code is required; a link without the other values gets a blank name, private results
     * and the current consent version.
     */
    fun parse(value: String): Enrollment? {
        normalizeCode(value.trim())?.let { return Enrollment(it, "", false, Challenge.CONSENT_VERSION) }
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host != URI(Challenge.SITE).host) return null
        // A link with no query yields one empty pair and so no code. A key without = gets an empty
        // value, and a repeated key keeps its last value.
        val query = uri.rawQuery.orEmpty().split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val code = normalizeCode(query["code"] ?: return null) ?: return null
        return Enrollment(code, query["name"].orEmpty(), query["public"] in setOf("1", "true"), query["consent_version"] ?: Challenge.CONSENT_VERSION)
    }

    /**
     * Bytes are counted in UTF-8 after trimming, so 40 letters "é" (2 bytes each) pass and 41
     * fail.
     */
    fun validName(name: String): Boolean = name.isNotBlank() && name.trim().toByteArray().size <= 80
}
