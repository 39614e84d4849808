/*
 * Moshi adapter that maps AiChatPartDto to and from a JSON object whose only known key is text.
 * Reading skips every other key and requires text to be present and non-null; writing emits just
 * that key.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AiChatPartDtoJsonAdapter(moshi: Moshi) : JsonAdapter<AiChatPartDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("AiChatPartDto").append(')') }

  override fun fromJson(reader: JsonReader): AiChatPartDto {
    var text: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null throws here, while an absent key reaches the missingProperty check
          // after the loop.
          text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
        }
      }
    }
    reader.endObject()
    // A repeated text key is not rejected; the last value read is kept.
    return AiChatPartDto(
      text = text ?: throw Util.missingProperty("text", "text", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AiChatPartDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.endObject()
  }
}
