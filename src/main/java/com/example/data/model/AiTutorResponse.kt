/*
 * Holds the AI tutor's reply: a success flag, an optional message and an optional payload, each
 * defaulting when absent and named the same for Gson and Moshi.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiTutorResponse(
    @SerializedName("success") @Json(name = "success") val success: Boolean = false,
    @SerializedName("message") @Json(name = "message") val message: String? = null,
    @SerializedName("data") @Json(name = "data") val data: AiTutorData? = null
)
