/*
 * Holds a student's profile fields, all nullable, and derives display values from them through
 * computed getters that recompute on every read. Most text getters treat null, blank or the
 * literal string "null" (any case) as missing, try a primary field then an alternate, and trim the
 * one chosen. parsedAddress feeds displayFormattedAddress, parsedLevel feeds
 * displayProgressPercentage, and initials reads displayName.
 */
package com.example.data.model

import com.example.util.StudentAddress
import com.example.util.buildProfileImageUrl
import com.example.util.formatStudentAddress
import com.example.util.parseLevel
import com.example.util.parseStudentAddress

/**
 * Student profile with display fallbacks: displayName / displayId / domain / address,
 * absolute photo URL, level string → 0..10, accountStatus / paymentStatus defaults.
 */
data class StudentProfile(
    val photo: String? = null,
    val name: String? = null,
    val fullName: String? = null,
    val internshipId: String? = null,
    val studentId: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val mobile: String? = null,
    val whatsapp: String? = null,
    val college: String? = null,
    val university: String? = null,
    val course: String? = null,
    val semester: String? = null,
    val branch: String? = null,
    val passingYear: String? = null,
    val address: String? = null,
    val city: String? = null,
    val state: String? = null,
    val pin: String? = null,
    val pincode: String? = null,
    val linkedin: String? = null,
    val github: String? = null,
    val portfolio: String? = null,
    val bio: String? = null,
    val domain: String? = null,
    val internshipDomain: String? = null,
    val level: String? = null,
    val status: String? = null,
    val paymentStatus: String? = null,
    val registrationDate: String? = null,
    val createdAt: String? = null,
    val emailVerified: Boolean? = null,
    val overallProgress: Float? = null
) {
    val displayPhotoUrl: String? get() = buildProfileImageUrl(photo)

    /**
     * pin is passed before pincode, so pincode is used only when pin is null; a blank pin still
     * wins over it.
     */
    val parsedAddress: StudentAddress
        get() = parseStudentAddress(address, fallbackCity = city, fallbackState = state, fallbackPin = pin ?: pincode)

    /**
     * An address that formats to blank text yields null rather than an empty string.
     */
    val displayFormattedAddress: String?
        get() = formatStudentAddress(parsedAddress, false).takeIf { it.isNotBlank() }

    val displayName: String
        get() = when {
            // The text "null" is rejected as well as blanks, so a name of "  " or "NULL" falls
            // through to fullName.
            !name.isNullOrBlank() && !name.equals("null", ignoreCase = true) -> name.trim()
            !fullName.isNullOrBlank() && !fullName.equals("null", ignoreCase = true) -> fullName.trim()
            else -> ""
        }

    val displayId: String
        get() = when {
            // An empty string, not null, signals that neither id is usable; displayDomain returns
            // null in the same case.
            !internshipId.isNullOrBlank() && !internshipId.equals("null", ignoreCase = true) -> internshipId.trim()
            !studentId.isNullOrBlank() && !studentId.equals("null", ignoreCase = true) -> studentId.trim()
            else -> ""
        }

    val displayDomain: String?
        get() = when {
            !domain.isNullOrBlank() && !domain.equals("null", ignoreCase = true) -> domain.trim()
            !internshipDomain.isNullOrBlank() && !internshipDomain.equals("null", ignoreCase = true) -> internshipDomain.trim()
            else -> null
        }

    val displayLevel: String
        get() {
            if (!level.isNullOrBlank() && !level.equals("null", ignoreCase = true)) {
                val t = level.trim()
                // Avoids a doubled prefix: "3" becomes "Level 3", while "level 3" is kept as is.
                return if (t.startsWith("Level", ignoreCase = true)) t else "Level $t"
            }
            // An em dash placeholder stands in when no level is set.
            return "—"
        }

    /**
     * Missing statuses get a fixed default here and below rather than null.
     */
    val displayAccountStatus: String
        get() = when {
            !status.isNullOrBlank() && !status.equals("null", ignoreCase = true) -> status.trim()
            else -> "Active"
        }

    val displayPaymentStatus: String
        get() = when {
            !paymentStatus.isNullOrBlank() && !paymentStatus.equals("null", ignoreCase = true) -> paymentStatus.trim()
            else -> "Paid"
        }

    /** Numeric level parsed from the level string, 0 when it can't be parsed. */
    val parsedLevel: Int get() = parseLevel(level) ?: 0

    /** Prefers level×10 (level clamped to 0..10), else a positive overallProgress, else 0; result in 0..100. */
    val displayProgressPercentage: Float
        get() {
            val pLevel = parsedLevel.coerceIn(0, 10)
            return when {
                // A parsed level of 7 gives 70f, and a parsed level of 12 is clamped to 10, giving
                // 100f; overallProgress is then ignored.
                pLevel > 0 -> (pLevel * 10f).coerceIn(0f, 100f)
                // Reached only when the parsed level is 0 or less; 45.5f passes through unchanged
                // and 130f becomes 100f.
                overallProgress != null && overallProgress > 0f -> overallProgress.coerceIn(0f, 100f)
                else -> 0f
            }
        }

    val initials: String
        get() {
            val n = displayName
            if (n.isBlank()) return "ST"
            // displayName is already trimmed, so the split starts with a word: "ada  lovelace"
            // gives "AL", and a single word such as "Ada" gives "AD".
            val parts = n.split("\\s+".toRegex())
            return when {
                parts.size >= 2 -> (parts[0].take(1) + parts[1].take(1)).uppercase()
                else -> n.take(2).uppercase()
            }
        }
}
