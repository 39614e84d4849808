/*
 * Holds student and lesson details as flat fields mapped to snake_case JSON keys for both Moshi
 * and Gson. Every field has a default, and only profilePhoto may be null.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With the Moshi generated adapter, keys absent from the JSON take these defaults, so level
 * becomes 1 and quizSubmitted becomes false.
 */
@JsonClass(generateAdapter = true)
data class AiStudentContext(
    @Json(name = "student_name") @SerializedName("student_name") val studentName: String = "",
    @Json(name = "first_name") @SerializedName("first_name") val firstName: String = "",
    @Json(name = "domain") @SerializedName("domain") val domain: String = "",
    @Json(name = "level") @SerializedName("level") val level: Int = 1,
    @Json(name = "course") @SerializedName("course") val course: String = "",
    @Json(name = "semester") @SerializedName("semester") val semester: String = "",
    @Json(name = "college_name") @SerializedName("college_name") val collegeName: String = "",
    @Json(name = "status") @SerializedName("status") val status: String = "",
    @Json(name = "profile_photo") @SerializedName("profile_photo") val profilePhoto: String? = null,
    @Json(name = "lesson_title") @SerializedName("lesson_title") val lessonTitle: String = "",
    @Json(name = "quiz_submitted") @SerializedName("quiz_submitted") val quizSubmitted: Boolean = false,
)
