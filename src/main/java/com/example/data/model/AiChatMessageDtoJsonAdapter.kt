/*
 * Moshi adapter that maps AiChatMessageDto to and from a JSON object with the keys role, content
 * and parts. fromJson collects values into locals and records in a bitmask which defaulted fields
 * were read. It then calls either the plain constructor or a cached reflective defaults
 * constructor. toJson always writes all three keys in the same order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AiChatMessageDtoJsonAdapter(moshi: Moshi) : JsonAdapter<AiChatMessageDto>() {
  /**
   * The order here fixes the indexes that selectName returns below: 0 for role, 1 for content and
   * 2 for parts.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("role", "content", "parts")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "role")

  private val nullableListOfAiChatPartDtoAdapter:
      JsonAdapter<List<AiChatPartDto>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      AiChatPartDto::class.java), emptySet(), "parts")

  /**
   * Looked up on the first read that lacks a defaulted field, then reused; concurrent first reads
   * may each look it up, which only repeats the same work.
   */
  @Volatile
  private var constructorRef: Constructor<AiChatMessageDto>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AiChatMessageDto").append(')') }

  override fun fromJson(reader: JsonReader): AiChatMessageDto {
    var role: String? = null
    var content: String? = null
    var parts: List<AiChatPartDto>? = null
    // All bits start set; reading content clears bit 1 and reading parts clears bit 2, so a bit
    // still set tells the defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for role throws rather than counting as absent; content is
          // handled the same way below.
          role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
        }
        1 -> {
          content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content", "content",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          parts = nullableListOfAiChatPartDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // Equal only when both content and parts were read, giving mask -7, so content is non-null
    // here. With only role and content the mask is -3, and the reflective path fills parts with
    // its default.
    return if (mask0 == 0xfffffff9.toInt()) {
      AiChatMessageDto(
        role = role ?: throw Util.missingProperty("role", "role", reader),
        content = content!!,
        parts = parts
      )
    } else {
      val localConstructor: Constructor<AiChatMessageDto> = this.constructorRef ?:
          AiChatMessageDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing null fills the constructor's marker parameter; a missing role still throws
      // before the call.
      localConstructor.newInstance(
          role ?: throw Util.missingProperty("role", "role", reader),
          content,
          parts,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AiChatMessageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.name("content")
    stringAdapter.toJson(writer, value_.content)
    writer.name("parts")
    nullableListOfAiChatPartDtoAdapter.toJson(writer, value_.parts)
    writer.endObject()
  }
}
