/*
 * Reads and writes AiUsageData as a JSON object for Moshi. fromJson matches keys by index, skips
 * unknown ones and clears one mask bit for each field it finds. If any field is missing, it builds
 * the object through the data class's default-argument constructor, which it looks up by
 * reflection once and caches. toJson writes all five keys.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AiUsageDataJsonAdapter(moshi: Moshi) : JsonAdapter<AiUsageData>() {
    /**
     * selectName returns an index into this list, so its order must match the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "used_today",
        "daily_limit",
        "remaining",
        "prompt_tokens",
        "response_tokens"
    )
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "usedToday")
    /**
     * Set on first use in fromJson; volatile so other threads see the stored constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AiUsageData>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"AiUsageData"})"
    }

    override fun fromJson(reader: JsonReader): AiUsageData {
        // These zeros are placeholders only: a missing field gets its data class default through
        // the mask, not this value.
        var usedToday = 0
        var dailyLimit = 0
        var remaining = 0
        var promptTokens = 0
        var responseTokens = 0
        // All bits start set; reading a key clears its bit, from bit 0 for used_today through bit
        // 4 for response_tokens.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values are dropped rather than failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws instead of falling back to the default.
                    usedToday = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usedToday", "used_today", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    dailyLimit = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dailyLimit", "daily_limit", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    remaining = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remaining", "remaining", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    promptTokens = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("promptTokens", "prompt_tokens", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    responseTokens = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("responseTokens", "response_tokens", reader)
                    mask0 = mask0 and 0x10.inv()
                }
            }
        }
        // With all five keys read, mask0 is -1 with its low five bits cleared, which is -32, and
        // the plain constructor is used.
        reader.endObject()
        // All five fields present: no defaults needed
        if (mask0 == -32) {
            return AiUsageData(
                usedToday = usedToday,
                dailyLimit = dailyLimit,
                remaining = remaining,
                promptTokens = promptTokens,
                responseTokens = responseTokens
            )
        } else {
            // Example: without daily_limit, bit 1 stays set and mask0 is -30; the synthetic
            // constructor treats set bits as use-default, so dailyLimit becomes 30.
            var localConstructor = constructorRef
            if (localConstructor == null) {
                localConstructor = AiUsageData::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                usedToday,
                dailyLimit,
                remaining,
                promptTokens,
                responseTokens,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AiUsageData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, defaults included, under the same names as the options table.
        writer.beginObject()
        writer.name("used_today")
        intAdapter.toJson(writer, value_.usedToday)
        writer.name("daily_limit")
        intAdapter.toJson(writer, value_.dailyLimit)
        writer.name("remaining")
        intAdapter.toJson(writer, value_.remaining)
        writer.name("prompt_tokens")
        intAdapter.toJson(writer, value_.promptTokens)
        writer.name("response_tokens")
        intAdapter.toJson(writer, value_.responseTokens)
        writer.endObject()
    }
}
