/*
 * Holds daily AI usage counts and token totals, with snake_case JSON keys mapped for both Gson and
 * Moshi.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Absent keys default to 30 for the limit and remaining, and to zero for the other fields.
 */
@JsonClass(generateAdapter = true)
data class AiUsageData(
    @SerializedName("used_today") @Json(name = "used_today") val usedToday: Int = 0,
    @SerializedName("daily_limit") @Json(name = "daily_limit") val dailyLimit: Int = 30,
    @SerializedName("remaining") @Json(name = "remaining") val remaining: Int = 30,
    @SerializedName("prompt_tokens") @Json(name = "prompt_tokens") val promptTokens: Int = 0,
    @SerializedName("response_tokens") @Json(name = "response_tokens") val responseTokens: Int = 0
)
