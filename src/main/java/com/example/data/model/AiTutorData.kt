/*
 * Holds one AI tutor reply as read from JSON; every property has a default, so any key may be
 * missing, and the Moshi and Gson annotations map the same snake_case keys.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiTutorData(
    @Json(name = "reply") @SerializedName("reply") val reply: String = "",
    @Json(name = "conversation_id") @SerializedName("conversation_id") val conversationId: Long? = null,
    @Json(name = "suggested_actions") @SerializedName("suggested_actions") val suggestedActions: List<String> = emptyList(),
    @Json(name = "usage") @SerializedName("usage") val usage: AiUsageData? = null,
    @Json(name = "context") @SerializedName("context") val context: AiStudentContext? = null,
)
