/*
 * Holds the scored outcome of a quiz attempt, read from JSON keys that Gson and Moshi map the same
 * way.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Passed and percentage are stored as given; nothing here computes them from score, totalQuestions
 * or passMarks.
 */
data class QuizResult(
    @SerializedName("score") @Json(name = "score") val score: Int = 0,
    @SerializedName("total_questions") @Json(name = "total_questions") val totalQuestions: Int = 0,
    @SerializedName("pass_marks") @Json(name = "pass_marks") val passMarks: Int = 0,
    @SerializedName("percentage") @Json(name = "percentage") val percentage: Double = 0.0,
    @SerializedName("status") @Json(name = "status") val status: String? = null,
    @SerializedName("passed") @Json(name = "passed") val passed: Boolean = false
)
