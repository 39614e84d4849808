/*
 * Describes one quiz attempt entry; each field carries matching Gson and Moshi annotations so both
 * parsers read the same snake_case keys.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Every field is nullable, so a key missing from the JSON leaves that field null.
 */
data class QuizAttempt(
    @SerializedName("id")
    @Json(name = "id")
    val id: Int? = null,
    @SerializedName("quiz_id")
    @Json(name = "quiz_id")
    val quizId: Int? = null,
    @SerializedName("title")
    @Json(name = "title")
    val title: String? = null,
    @SerializedName("domain")
    @Json(name = "domain")
    val domain: String? = null,
    @SerializedName("level")
    @Json(name = "level")
    val level: Int? = null
)
