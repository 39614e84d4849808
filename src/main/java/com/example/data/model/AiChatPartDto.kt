package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One text part of a chat message; text is required.
 */
@JsonClass(generateAdapter = true)
data class AiChatPartDto(
    @Json(name = "text") @SerializedName("text") val text: String,
)
