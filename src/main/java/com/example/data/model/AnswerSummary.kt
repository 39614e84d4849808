/*
 * Holds answered, correct, incorrect and unanswered counts, each defaulting to 0, with JSON keys
 * mapped the same way for Gson and Moshi.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class AnswerSummary(
    @SerializedName("answered") @Json(name = "answered") val answered: Int = 0,
    @SerializedName("correct") @Json(name = "correct") val correct: Int = 0,
    @SerializedName("incorrect") @Json(name = "incorrect") val incorrect: Int = 0,
    @SerializedName("unanswered") @Json(name = "unanswered") val unanswered: Int = 0
)
