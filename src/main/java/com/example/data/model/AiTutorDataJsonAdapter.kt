/*
 * Converts AiTutorData to and from JSON, handing the nested usage and context objects to the
 * adapters the Moshi instance returns for those types. fromJson records in a bit mask which of the
 * five keys appeared. If all five appeared, it calls the constructor directly; otherwise it calls
 * Kotlin's default-argument constructor so that AiTutorData's declared defaults fill the gaps.
 * toJson writes all five keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.List

internal class AiTutorDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AiTutorData>() {
  /**
   * Indices 0 to 4 here match the when branches and bits 0 to 4 of mask0.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("reply", "conversation_id",
      "suggested_actions", "usage", "context")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "reply")

  /**
   * The boxed Long type lets a JSON null produce null instead of failing.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "conversationId")

  /**
   * Built from the parameterized type List<String>, so each element goes through Moshi's String
   * handling.
   */
  private val listOfStringAdapter: JsonAdapter<kotlin.collections.List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "suggestedActions")

  private val nullableAiUsageDataAdapter: JsonAdapter<AiUsageData?> =
      moshi.adapter(AiUsageData::class.java, emptySet(), "usage")

  private val nullableAiStudentContextAdapter: JsonAdapter<AiStudentContext?> =
      moshi.adapter(AiStudentContext::class.java, emptySet(), "context")

  @Volatile
  private var constructorRef: Constructor<AiTutorData>? = null

  /**
   * A capacity of 33 is exactly 21 + 11 + 1 characters of the fixed text.
   */
  public override fun toString(): String = buildString(33) { append("GeneratedJsonAdapter(").append("AiTutorData").append(')') }

  public override fun fromJson(reader: JsonReader): AiTutorData {
    var reply: String? = null
    var conversationId: Long? = null
    var suggestedActions: kotlin.collections.List<String>? = null
    var usage: AiUsageData? = null
    var context: AiStudentContext? = null
    // Starts with all bits set; bit n is cleared when key n is read.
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
          reply = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reply", "reply",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // An explicit null counts as present, so the mask bit is cleared and the null is kept as
          // read.
          conversationId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // A JSON null for suggested_actions throws rather than falling back to the empty-list
          // default; only a missing key gets that default.
          suggestedActions = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("suggestedActions", "suggested_actions", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          usage = nullableAiUsageDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          context = nullableAiStudentContextAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // Five cleared low bits leave 0xffffffe0; for example, a body with only reply and usage leaves
    // mask0 at 0xfffffff6 and takes the else branch.
    if (mask0 == 0xffffffe0.toInt()) {
      return AiTutorData(
          reply = reply!!,
          conversationId = conversationId,
          suggestedActions = suggestedActions!!,
          usage = usage,
          context = context
      )
    } else {
      // The reflective lookup runs once and is then cached in constructorRef; the parameter types
      // are the five property types, then the mask int and the marker.
      val localConstructor: Constructor<AiTutorData> = this.constructorRef ?:
          AiTutorData::class.java.getDeclaredConstructor(String::class.java, Long::class.javaObjectType,
          List::class.java, AiUsageData::class.java, AiStudentContext::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Every parameter whose mask bit is still set gets its declared default, e.g.
      // suggestedActions becomes an empty list when that key was absent.
      return localConstructor.newInstance(
          reply,
          conversationId,
          suggestedActions,
          usage,
          context,
          mask0,
          null
      )
    }
  }

  /**
   * Rejects a null object; nullable fields such as conversationId are still passed to their
   * adapters when null.
   */
  public override fun toJson(writer: JsonWriter, `value_`: AiTutorData?) {
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reply")
    stringAdapter.toJson(writer, `value_`.reply)
    writer.name("conversation_id")
    nullableLongAdapter.toJson(writer, `value_`.conversationId)
    writer.name("suggested_actions")
    listOfStringAdapter.toJson(writer, `value_`.suggestedActions)
    writer.name("usage")
    nullableAiUsageDataAdapter.toJson(writer, `value_`.usage)
    writer.name("context")
    nullableAiStudentContextAdapter.toJson(writer, `value_`.context)
    writer.endObject()
  }
}
