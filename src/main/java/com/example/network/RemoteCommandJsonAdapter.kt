/*
 * Converts RemoteCommand to and from a JSON object through per-field Moshi adapters created once
 * in the constructor. Reading walks the object's names, matches them against a fixed option list,
 * skips unknown ones and records in a bitmask which optional fields appeared. That mask chooses
 * between calling the constructor directly and calling Kotlin's synthetic defaults constructor by
 * reflection, whose handle is cached for later reads. Writing emits all four fields in a fixed
 * order.
 */
package com.example.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteCommandJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteCommand>() {
    @Volatile
    private var constructorRef: Constructor<RemoteCommand>? = null

    /**
     * The order fixes the indices selectName returns: 0 action, 1 floatValue, 2 intValue, 3
     * stringValue.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("action", "floatValue",
            "intValue", "stringValue")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "action")

    /**
     * The boxed Float type lets a JSON null read as Kotlin null for this optional field.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> =
            moshi.adapter(Float::class.javaObjectType, emptySet(), "floatValue")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "intValue")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "stringValue")

    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("RemoteCommand").append(')') }

    /**
     * Action must be present and non-null: a JSON null throws unexpectedNull at once, and absence
     * throws missingProperty after the object closes.
     */
    override fun fromJson(reader: JsonReader): RemoteCommand {
        var action: String? = null
        var floatValue: Float? = null
        var intValue: Int? = null
        var stringValue: String? = null
        // Each bit stands for one constructor parameter; -1 starts with every bit set, meaning use
        // the default, and reading a field clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for names not in options, otherwise the option index.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // action
                    action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "action", "action", reader)
                }
                1 -> {
                    // floatValue
                    floatValue = nullableFloatAdapter.fromJson(reader)
                    // Clears bit 1 (value 2) for floatValue, even when the JSON value is null.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // intValue
                    intValue = nullableIntAdapter.fromJson(reader)
                    // Clears bit 2 (value 4) for intValue.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // stringValue
                    stringValue = nullableStringAdapter.fromJson(reader)
                    // Clears bit 3 (value 8) for stringValue.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 means bits 1 to 3 are all cleared; bit 0 for action is never cleared.
        // Example: only floatValue present leaves 0xfffffffd, so the reflective path runs.
        if (mask0 == 0xfffffff1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return RemoteCommand(
                action = action ?: throw Util.missingProperty("action", "action", reader),
                floatValue = floatValue,
                intValue = intValue,
                stringValue = stringValue
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<RemoteCommand> = this.constructorRef ?:
                    RemoteCommand::class.java.getDeclaredConstructor(String::class.java,
                    Float::class.javaObjectType, Int::class.javaObjectType, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        // Storing the handle lets later reads skip getDeclaredConstructor.
                        this.constructorRef = it }
            // The mask tells the defaults constructor which parameters take their declared
            // defaults; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                action ?: throw Util.missingProperty("action", "action", reader),
                floatValue,
                intValue,
                stringValue,
                mask0,
                null
            )
        }
    }

    /**
     * A null command throws here, so nullable values need the adapter wrapped with nullSafe();
     * null optional fields are still passed to their adapters.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteCommand?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)
        writer.name("floatValue")
        nullableFloatAdapter.toJson(writer, value_.floatValue)
        writer.name("intValue")
        nullableIntAdapter.toJson(writer, value_.intValue)
        writer.name("stringValue")
        nullableStringAdapter.toJson(writer, value_.stringValue)
        writer.endObject()
    }
}
