/*
 * Carries one question to the AI tutor, along with an optional lesson title and context, the quiz
 * state, the conversation id and earlier messages. Each property maps to the same snake_case JSON
 * key for both Gson and Moshi, and Moshi generates the adapter.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiTutorRequest(
    @SerializedName("message") @Json(name = "message") val message: String,
    @SerializedName("lesson_title") @Json(name = "lesson_title") val lessonTitle: String? = null,
    @SerializedName("lesson_context") @Json(name = "lesson_context") val lessonContext: String? = null,
    @SerializedName("quiz_submitted") @Json(name = "quiz_submitted") val quizSubmitted: Boolean = false,
    @SerializedName("conversation_id") @Json(name = "conversation_id") val conversationId: Long? = null,
    @SerializedName("conversation_history") @Json(name = "conversation_history") val conversationHistory: List<AiChatMessageDto> = emptyList()
)
