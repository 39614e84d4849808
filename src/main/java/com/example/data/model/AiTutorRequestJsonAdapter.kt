/*
 * Converts AiTutorRequest to and from JSON with Moshi, giving each property type its own adapter
 * fetched once from the Moshi instance. fromJson walks the object's keys and matches them by index
 * against a fixed name table. It skips unknown keys and records in a bit mask which defaulted
 * properties appeared. If all of them appeared it calls the primary constructor; otherwise it
 * calls the Kotlin synthetic default constructor, found by reflection and cached, so absent
 * properties get their declared defaults. toJson writes every key in a fixed order and rejects a
 * null request.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AiTutorRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AiTutorRequest>() {
    /**
     * The order of these names fixes the indices that selectName returns and that the when
     * branches below test.
     */
    private val options = JsonReader.Options.of(
        "message",
        "lesson_title",
        "lesson_context",
        "quiz_submitted",
        "conversation_id",
        "conversation_history"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "lessonTitle")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "quizSubmitted")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "conversationId")
    /**
     * Builds the parameterized type List<AiChatMessageDto> so that Moshi supplies an adapter for
     * the element type rather than for a raw list.
     */
    private val listOfAiChatMessageDtoAdapter = moshi.adapter<List<AiChatMessageDto>>(
        Types.newParameterizedType(List::class.java, AiChatMessageDto::class.java),
        emptySet(),
        "conversationHistory"
    )

    /**
     * Filled on the first use of the default-constructor path; volatile so other threads see it
     * once written, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AiTutorRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"AiTutorRequest"})"

    override fun fromJson(reader: JsonReader): AiTutorRequest {
        var message: String? = null
        var lessonTitle: String? = null
        var lessonContext: String? = null
        var quizSubmitted: Boolean? = false
        var conversationId: Long? = null
        var conversationHistory: List<AiChatMessageDto>? = null
        // Starts with every bit set; each optional key that is read clears its bit (2 for
        // lessonTitle up to 32 for conversationHistory), and bit 0, for the required message, is
        // never cleared.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An index of -1 means the key is not in the table, so both its name and its
                    // value are skipped and unknown fields are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    message = stringAdapter.fromJson(reader)
                    // A JSON null for message fails here, while a message that is missing
                    // altogether is only caught after the loop.
                    if (message == null) {
                        throw Util.unexpectedNull("message", "message", reader)
                    }
                }
                1 -> {
                    lessonTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    lessonContext = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    quizSubmitted = booleanAdapter.fromJson(reader)
                    // Explicit null is rejected for quizSubmitted and conversationHistory, which
                    // are non-null, but accepted for the three nullable properties.
                    if (quizSubmitted == null) {
                        throw Util.unexpectedNull("quizSubmitted", "quiz_submitted", reader)
                    }
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    conversationId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    conversationHistory = listOfAiChatMessageDtoAdapter.fromJson(reader)
                    if (conversationHistory == null) {
                        throw Util.unexpectedNull("conversationHistory", "conversation_history", reader)
                    }
                    mask0 = mask0 and 32.inv()
                }
            }
        }
        reader.endObject()

        // Every optional property was present: call the primary constructor directly
        if (mask0 == -63) {
            // -63 is -1 with bits 1 through 5 cleared, so the fallbacks below never apply except
            // for message, which throws if its key never appeared.
            return AiTutorRequest(
                message = message ?: throw Util.missingProperty("message", "message", reader),
                lessonTitle = lessonTitle,
                lessonContext = lessonContext,
                quizSubmitted = quizSubmitted ?: false,
                conversationId = conversationId,
                conversationHistory = conversationHistory ?: emptyList()
            )
        }

        // For example, {"message":"hi","quiz_submitted":true} leaves mask0 at -9, so this path
        // runs; the parameter types must match the synthetic constructor exactly, including the
        // trailing Int mask and marker.
        val localConstructor = constructorRef ?: Unit.let {
            AiTutorRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType!!,
                Long::class.javaObjectType,
                List::class.java,
                Int::class.javaPrimitiveType!!,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        }

        // The still-set bits tell the synthetic constructor to use the Kotlin defaults, so in the
        // example above lessonTitle, lessonContext, conversationId and conversationHistory become
        // null, null, null and an empty list; the final null fills the marker parameter.
        return localConstructor.newInstance(
            message ?: throw Util.missingProperty("message", "message", reader),
            lessonTitle,
            lessonContext,
            quizSubmitted,
            conversationId,
            conversationHistory,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: AiTutorRequest?) {
        // A null request can only be written once the adapter is wrapped with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six keys are written in a fixed order, but a Moshi writer drops null values together
        // with their names unless serializeNulls is on.
        writer.beginObject()
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("lesson_title")
        nullableStringAdapter.toJson(writer, value_.lessonTitle)
        writer.name("lesson_context")
        nullableStringAdapter.toJson(writer, value_.lessonContext)
        writer.name("quiz_submitted")
        booleanAdapter.toJson(writer, value_.quizSubmitted)
        writer.name("conversation_id")
        nullableLongAdapter.toJson(writer, value_.conversationId)
        writer.name("conversation_history")
        listOfAiChatMessageDtoAdapter.toJson(writer, value_.conversationHistory)
        writer.endObject()
    }
}
