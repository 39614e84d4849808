/*
 * Carries the level outcome of a quiz attempt, read from snake_case JSON keys that the Gson and
 * Moshi annotations both map to the same fields.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Constructor defaults leave the levels null rather than zero and the flags false, so a level must
 * be null-checked before it is compared.
 */
data class QuizProgress(
    @SerializedName("quiz_level") @Json(name = "quiz_level") val quizLevel: Int? = null,
    @SerializedName("previous_level") @Json(name = "previous_level") val previousLevel: Int? = null,
    @SerializedName("current_level") @Json(name = "current_level") val currentLevel: Int? = null,
    @SerializedName("level_advanced") @Json(name = "level_advanced") val levelAdvanced: Boolean = false,
    @SerializedName("next_level_unlocked") @Json(name = "next_level_unlocked") val nextLevelUnlocked: Boolean = false,
    @SerializedName("previously_passed") @Json(name = "previously_passed") val previouslyPassed: Boolean = false,
    @SerializedName("internship_completed") @Json(name = "internship_completed") val internshipCompleted: Boolean = false
)
