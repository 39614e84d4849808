/*
 * Converts AiStudentContext to and from a JSON object whose snake_case keys map onto its eleven
 * properties. fromJson matches each key to its index in the options table and reads the value with
 * a type-specific adapter taken from the Moshi instance at construction. For each property it
 * reads, it clears one bit of a mask. If every property arrived, it calls the constructor
 * directly; otherwise it passes the mask to Kotlin's default-argument constructor, which is looked
 * up by reflection once and then cached. toJson writes all eleven keys in the same fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AiStudentContextJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AiStudentContext>() {
  /**
   * Key order matters: selectName returns the position of the matched key, and both the when
   * branches in fromJson and the mask bits use that position, so inserting a key shifts both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("student_name", "first_name",
      "domain", "level", "course", "semester", "college_name", "status", "profile_photo",
      "lesson_title", "quiz_submitted")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "studentName")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "level")

  /**
   * Used only for profile_photo, the one property here allowed to hold null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "profilePhoto")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "quizSubmitted")

  @Volatile
  private var constructorRef: Constructor<AiStudentContext>? = null

  /**
   * A capacity of 38 is exactly the length of the fixed text: 21 + 16 + 1 characters.
   */
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AiStudentContext").append(')') }

  public override fun fromJson(reader: JsonReader): AiStudentContext {
    var studentName: String? = null
    var firstName: String? = null
    var domain: String? = null
    // level and quizSubmitted start at 0 and false rather than null because, when absent, they are
    // still passed as primitive arguments to the default-argument constructor, which replaces them
    // when their mask bit is set.
    var level: Int? = 0
    var course: String? = null
    var semester: String? = null
    var collegeName: String? = null
    var status: String? = null
    var profilePhoto: String? = null
    var lessonTitle: String? = null
    var quizSubmitted: Boolean? = false
    // -1 has all 32 bits set; bit n is cleared when option n is read, so a bit still set means
    // that property was absent.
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
          // A JSON null for a non-null property throws an error naming both the property and the
          // JSON key instead of storing null.
          studentName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentName",
              "student_name", reader)
          // 0xfffffffe clears bit 0; each later branch clears the bit of its own index, e.g. index
          // 3 (level) uses 0xfffffff7.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          firstName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstName",
              "first_name", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          domain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("domain", "domain",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          level = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("level", "level", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          course = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("course", "course",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          semester = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("semester",
              "semester", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          collegeName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("collegeName",
              "college_name", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // No null check: an explicit null is accepted and still counts as present, so the
          // default is not applied.
          profilePhoto = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          lessonTitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lessonTitle",
              "lesson_title", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          quizSubmitted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quizSubmitted",
              "quiz_submitted", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
      }
    }
    reader.endObject()
    // Clearing the eleven low bits leaves 0xfffff800, meaning every key appeared; a repeated key
    // keeps its last value and does not change the mask.
    if (mask0 == 0xfffff800.toInt()) {
      return AiStudentContext(
        studentName = studentName!!,
        firstName = firstName!!,
        domain = domain!!,
        level = level!!,
        course = course!!,
        semester = semester!!,
        collegeName = collegeName!!,
        status = status!!,
        profilePhoto = profilePhoto,
        lessonTitle = lessonTitle!!,
        quizSubmitted = quizSubmitted!!
      )
    } else {
      // Parameter types are the eleven property types, then the int mask and the marker that
      // Kotlin's default-argument constructor takes.
      val localConstructor: Constructor<AiStudentContext> = this.constructorRef ?:
          AiStudentContext::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing null fills the marker slot; absent properties pass null or their placeholder
      // and receive their defaults.
      return localConstructor.newInstance(studentName, firstName, domain, level, course, semester,
          collegeName, status, profilePhoto, lessonTitle, quizSubmitted, mask0, null)
    }
  }

  /**
   * Writes every key, even when its value equals the default, in options-table order.
   */
  public override fun toJson(writer: JsonWriter, `value_`: AiStudentContext?): Unit {
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("student_name")
    stringAdapter.toJson(writer, `value_`.studentName)
    writer.name("first_name")
    stringAdapter.toJson(writer, `value_`.firstName)
    writer.name("domain")
    stringAdapter.toJson(writer, `value_`.domain)
    writer.name("level")
    intAdapter.toJson(writer, `value_`.level)
    writer.name("course")
    stringAdapter.toJson(writer, `value_`.course)
    writer.name("semester")
    stringAdapter.toJson(writer, `value_`.semester)
    writer.name("college_name")
    stringAdapter.toJson(writer, `value_`.collegeName)
    writer.name("status")
    stringAdapter.toJson(writer, `value_`.status)
    writer.name("profile_photo")
    nullableStringAdapter.toJson(writer, `value_`.profilePhoto)
    writer.name("lesson_title")
    stringAdapter.toJson(writer, `value_`.lessonTitle)
    writer.name("quiz_submitted")
    booleanAdapter.toJson(writer, `value_`.quizSubmitted)
    writer.endObject()
  }
}
