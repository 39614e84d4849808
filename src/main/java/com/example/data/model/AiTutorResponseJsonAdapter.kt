/*
 * Converts AiTutorResponse to and from JSON with Moshi, using one adapter each for the flag, the
 * message and the payload. fromJson skips unknown keys and records in a three-bit mask which
 * properties appeared. If all of them did, it calls the constructor directly; otherwise a cached
 * reflective call to the Kotlin default constructor fills the absent ones with their declared
 * defaults. toJson writes the three keys in order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AiTutorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AiTutorResponse>() {
    private val options = JsonReader.Options.of("success", "message", "data")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "success")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")
    private val nullableAiTutorDataAdapter: JsonAdapter<AiTutorData?> = moshi.adapter(AiTutorData::class.java, emptySet(), "data")

    @Volatile
    private var constructorRef: Constructor<AiTutorResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"AiTutorResponse"})"

    override fun fromJson(reader: JsonReader): AiTutorResponse {
        var success: Boolean? = false
        var message: String? = null
        var data_: AiTutorData? = null
        // Bits 1, 2 and 4 are cleared as success, message and data are read, and clearing all
        // three gives -8.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    success = booleanAdapter.fromJson(reader)
                    // Explicit null is rejected for the non-null success flag but accepted for
                    // message and data.
                    if (success == null) {
                        throw Util.unexpectedNull("success", "success", reader)
                    }
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    data_ = nullableAiTutorDataAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()

        // Every property was present: call the primary constructor directly
        if (mask0 == -8) {
            return AiTutorResponse(
                success = success ?: false,
                message = message,
                data = data_
            )
        }

        // For example, {"success":true} leaves mask0 at -2, so this path runs, and message and
        // data take their null defaults through the still-set bits 2 and 4.
        val localConstructor = constructorRef ?: Unit.let {
            AiTutorResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType!!,
                String::class.java,
                AiTutorData::class.java,
                Int::class.javaPrimitiveType!!,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        }

        // The trailing null fills the synthetic constructor's marker parameter.
        return localConstructor.newInstance(success, message, data_, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: AiTutorResponse?) {
        // A null response can only be written once the adapter is wrapped with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("data")
        nullableAiTutorDataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
