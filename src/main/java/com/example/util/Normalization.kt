/*
 * Normalizes loosely typed values from JSON or free text into display-ready form: level numbers,
 * video status flags, image URLs, HTML-escaped text, mis-decoded UTF-8 and student addresses. For
 * addresses, parseStudentAddress seeds city, state and pin from fallbacks and lets each later
 * source override only the fields it supplies. Every value read from JSON passes through
 * extractVal, then repairMojibake, then cleanHtmlAndEntities. formatStudentAddress renders the
 * resulting StudentAddress, dropping parts the line already contains, and uses "Address not
 * provided" whenever nothing usable remains.
 */
package com.example.util

import org.json.JSONObject

fun normalizeDomain(value: String?): String {
    // Null gives an empty string, and runs of whitespace collapse to one space, so "  Web  Dev "
    // becomes "web dev".
    return value?.trim()?.replace(Regex("\\s+"), " ")?.lowercase() ?: ""
}

fun parseLevel(value: Any?): Int? {
    return when (value) {
        is Number -> value.toInt()
        is String -> Regex("\\d+").find(value)?.value?.toIntOrNull()
        else -> null
    }
}

/**
 * Anything unrecognised defaults to active: null, other types, an empty string and "null". A
 * Number counts only when it equals 1, and a string must match the set, so "0" or "draft" is
 * inactive.
 */
fun isActiveVideo(status: Any?): Boolean {
    if (status == null) return true
    return when (status) {
        is Boolean -> status
        is Number -> status.toInt() == 1
        is String -> {
            val s = status.trim().lowercase()
            if (s.isEmpty() || s == "null") true else s in setOf("1", "true", "active", "enabled", "published", "available")
        }
        else -> true
    }
}

fun normalizeImageUrl(path: String?): String? {
    return buildProfileImageUrl(path)
}

fun buildProfileImageUrl(path: String?): String? {
    val trimmed = path?.trim()
    // Blank or literal "null" gives null. Absolute http(s) URLs pass unchanged in any letter case.
    // Otherwise one leading slash is removed and the path is appended to the fixed base.
    if (trimmed.isNullOrBlank() || trimmed.lowercase() == "null") return null
    if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
        return trimmed
    }
    val cleanPath = trimmed.removePrefix("/")
    return "https://internship.example/$cleanPath"
}

fun cleanHtmlAndEntities(text: String): String {
    if (text.isBlank()) return text
    // "&amp;" is decoded first, so double-escaped "&amp;lt;" becomes "&lt;" and then "<".
    var cleaned = text
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#039;", "'")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
    
    // Entities are decoded first, so escaped tags are stripped too: "&lt;b&gt;Hi" gives "Hi".
    // Only a "<" that starts a tag name, a closing tag or a comment begins a tag, so "a < b > c"
    // stays.
    if (cleaned.contains("<") && cleaned.contains(">")) {
        cleaned = cleaned.replace(Regex("</?[a-zA-Z!][^>]*>"), "")
    }
    // A blank input returns untrimmed, while any other result is trimmed.
    return cleaned.trim()
}

// Repairs UTF-8 text that was mistakenly decoded as Latin-1
fun repairMojibake(text: String): String {
    if (text.isBlank()) return text
    var repaired = text
    
    // These characters are the usual signs that UTF-8 text was read as Latin-1, and they gate both
    // repair passes.
    val hasMojibake = text.contains("â") || 
                      text.contains("ðŸ") || 
                      text.contains("Â") || 
                      text.contains("Ã")

    // Chars outside Latin-1 would become '?' here, so only text that is entirely Latin-1 is
    // re-encoded; the rest is left to the replacement table below.
    if (hasMojibake && Charsets.ISO_8859_1.newEncoder().canEncode(text)) {
        try {
            // Round trip: the chars are re-encoded as their Latin-1 bytes and read as UTF-8. A
            // U+FFFD in the result means the bytes were not valid UTF-8, and the original is kept.
            val latin1Bytes = text.toByteArray(Charsets.ISO_8859_1)
            val fixed = String(latin1Bytes, Charsets.UTF_8)
            if (!fixed.contains("\uFFFD") && fixed.isNotEmpty()) {
                repaired = fixed
            }
        } catch (e: Exception) {
            // Keep original text on failure
        }
    }

    // The table still runs when markers survive, for example in text mixing mojibake with
    // non-Latin-1 characters. Entries apply in list order, so longer sequences must stay ahead of
    // the bare two-char prefix and the lone marker removal.
    if (repaired.contains("â") || repaired.contains("ðŸ") || repaired.contains("Â") || repaired.contains("Ã")) {
        val replacements = listOf(
            "ðŸŽ‰" to "🎉",
            "ðŸš€" to "🚀",
            "ðŸ“š" to "📚",
            "ðŸ“" to "📝",
            "âœ…" to "✅",
            "\u00e2\u0178\u017d" to "\ud83c\udf89",
            "â€™" to "'",
            "\u00e2\u20ac\u02dc" to "'",
            "\u00e2\u20ac\u00a6" to "\u2026",
            "\u00e2\u20ac\u00a2" to "\u2022",
            "â€œ" to "\"",
            "\u00e2\u20ac\u009d" to "\"",
            "\u00e2\u20ac\u201c" to "\u2014",
            "\u00e2\u20ac\u201d" to "\u2014",
            "\u00e2\u20ac\"" to "\u2014",
            "\u00e2\u20ac" to "\u2014",
            "Â" to ""
        )
        for (r in replacements) {
            repaired = repaired.replace(r.first, r.second)
        }
    }

    if (repaired.contains("Northwind Labs Staff")) {
        val marker = "Northwind Labs Staff"
        // A dash run or leftover marker sequence before the fixed staff marker is normalized, so
        // "Team -- X" becomes "Team — X".
        val regex = Regex("(\u00e2\u20ac[\u00e2\u20ac\u201c\u2014\"'-]*|--+|-)\\s*" + marker)
        repaired = regex.replace(repaired, "\u2014 $marker")
    }

    return cleanHtmlAndEntities(repaired)
}

fun cleanRawAddressString(raw: String): String {
    var cleaned = raw
    // Braces, quotes and brackets are removed before the key prefixes, so {"address_line":"12 MG
    // Rd","city":"Pune"} becomes "12 MG Rd,Pune". Commas are kept.
    cleaned = cleaned.replace(Regex("[\\{\\}\"\\[\\]]"), "")
    cleaned = cleaned.replace("address_line:", "")
    cleaned = cleaned.replace("city:", "")
    cleaned = cleaned.replace("state:", "")
    cleaned = cleaned.replace("pin:", "")
    // The escaped "\r\n" pair is handled before the lone "\n" so it becomes one newline, not a
    // stray "\r" plus a newline.
    cleaned = cleaned.replace("\\r\\n", "\n")
    cleaned = cleaned.replace("\\n", "\n")
    cleaned = cleaned.replace("\r\n", "\n")
    return cleaned.trim()
}

private fun blankToNull(value: String?): String? {
    val v = value?.trim() ?: return null
    return if (v.isEmpty() || v.lowercase() == "null") null else v
}

/**
 * The first key, in argument order, holding a non-null, non-blank, non-"null" value wins.
 * optString turns a numeric pin such as 411001 into "411001".
 */
private fun extractVal(obj: JSONObject, vararg keys: String): String? {
    for (key in keys) {
        if (obj.has(key) && !obj.isNull(key)) {
            val v = obj.optString(key, "").trim()
            if (v.isNotEmpty() && v.lowercase() != "null") {
                return repairMojibake(v)
            }
        }
    }
    return null
}

fun parseStudentAddress(
    rawAddress: String?,
    rawAddressObj: JSONObject? = null,
    fallbackCity: String? = null,
    fallbackState: String? = null,
    fallbackPin: String? = null
): StudentAddress {
    var line: String? = null
    var city: String? = blankToNull(fallbackCity)
    var state: String? = blankToNull(fallbackState)
    var pin: String? = blankToNull(fallbackPin)

    fun extractFromObj(obj: JSONObject) {
        val l = extractVal(obj, "address_line", "addressLine", "street", "line1", "address")
        if (!l.isNullOrBlank()) line = l

        val c = extractVal(obj, "city", "district")
        if (!c.isNullOrBlank()) city = c

        val s = extractVal(obj, "state")
        if (!s.isNullOrBlank()) state = s

        val p = extractVal(obj, "pin", "pincode", "postal_code", "postalCode")
        if (!p.isNullOrBlank()) pin = p
    }

    if (rawAddressObj != null) {
        extractFromObj(rawAddressObj)
    }

    // A rawAddress that parses as JSON overrides rawAddressObj field by field. If it parses but
    // has no line field, the raw text is not used as the line.
    val trimmedAddress = rawAddress?.trim()
    if (!trimmedAddress.isNullOrEmpty() && trimmedAddress.lowercase() != "null") {
        if (trimmedAddress.startsWith("{")) {
            try {
                val json = JSONObject(trimmedAddress)
                extractFromObj(json)
            } catch (e: Exception) {
                if (line.isNullOrBlank()) {
                    val cleaned = cleanRawAddressString(trimmedAddress)
                    // Cleaned text is used only when no line was found yet. Any text containing
                    // "null" anywhere, with that exact case, is discarded.
                    if (cleaned.isNotBlank() && !cleaned.contains("null")) {
                        line = cleaned
                    }
                }
            }
        } else {
            if (line.isNullOrBlank()) {
                val cleaned = cleanRawAddressString(trimmedAddress)
                if (cleaned.isNotBlank() && !cleaned.contains("null")) {
                    line = cleaned
                }
            }
        }
    }

    return StudentAddress(line, city, state, pin)
}

fun formatStudentAddress(address: StudentAddress?, oneLine: Boolean = false): String {
    if (address == null) return "Address not provided"

    // A line starting with "{" is treated as absent.
    val line = address.addressLine?.trim()?.takeIf {
        it.isNotEmpty() && it.lowercase() != "null" && !it.startsWith("{")
    }
    val city = blankToNull(address.city)
    val state = blankToNull(address.state)
    val pin = blankToNull(address.pin)

    val parts = mutableListOf<String>()
    if (!line.isNullOrEmpty()) {
        parts.add(line)
    }

    val cityStateParts = mutableListOf<String>()
    if (!city.isNullOrEmpty()) {
        // City and state are skipped when the line already contains them, ignoring case, while pin
        // matching is case-sensitive. Line "12 MG Rd, Pune", city "Pune", state "MH" and pin
        // "411001" give "12 MG Rd, Pune\nMH - 411001".
        if (line.isNullOrEmpty() || !line.contains(city, ignoreCase = true)) {
            cityStateParts.add(city)
        }
    }
    if (!state.isNullOrEmpty()) {
        if (line.isNullOrEmpty() || !line.contains(state, ignoreCase = true)) {
            cityStateParts.add(state)
        }
    }
    
    var cityStateStr = cityStateParts.joinToString(", ")
    if (!pin.isNullOrEmpty()) {
        if (line.isNullOrEmpty() || !line.contains(pin)) {
            // The pin stands alone when neither city nor state was added.
            cityStateStr = if (cityStateStr.isNotEmpty()) "$cityStateStr - $pin" else pin
        }
    }
    if (cityStateStr.isNotEmpty()) {
        parts.add(cityStateStr)
    }

    if (parts.isEmpty()) return "Address not provided"

    val finalStr = if (oneLine) {
        val combined = parts.joinToString(", ")
        // Doubled commas from parts ending in commas are collapsed.
        combined.replace(Regex(",\\s*,"), ",").trim()
    } else {
        parts.joinToString("\n").trim()
    }

    // Output that still looks like raw JSON falls back to the placeholder.
    if (finalStr.isEmpty() || finalStr.contains("{") || finalStr.contains("address_line")) {
        return "Address not provided"
    }

    return finalStr
}
