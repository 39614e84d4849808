package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A single message in the chat conversation.
 *
 * The message text may arrive either as the plain `content` string or as a
 * list of `parts`.
 */
@JsonClass(generateAdapter = true)
data class AiChatMessageDto(
    @Json(name = "role") @SerializedName("role") val role: String,
    @Json(name = "content") @SerializedName("content") val content: String = "",
    @Json(name = "parts") @SerializedName("parts") val parts: List<AiChatPartDto>? = null,
)
