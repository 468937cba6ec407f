/*
 * Converts RemoteTelemetry objects to and from JSON objects with twelve named fields, using one
 * Moshi adapter per value type. fromJson matches each incoming name by its index in the options
 * table and reads it with the matching adapter. For each property read, it clears that property's
 * bit in a mask. When all twelve were seen, it calls the primary constructor directly. Otherwise
 * it reflectively calls the defaults constructor, caching it in a volatile field shared by later
 * calls. toJson writes every property in the same fixed order.
 */
package com.example.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RemoteTelemetryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteTelemetry>() {
  /**
   * The position of each name here is both its case number in fromJson's when and the bit it
   * clears in mask0, so reordering or inserting names must be matched in both places.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("isRecording",
      "isVideoPaused",
      "recordingTimeSeconds",
      "isFrontCamera",
      "flashMode",
      "cameraMode",
      "zoomRatio",
      "batteryLevel",
      "avgLuminance",
      "focusScore",
      "connectedClientsCount",
      "statusMessage")

  /**
   * This adapter serves all three Boolean properties, not only the one named here; intAdapter and
   * floatAdapter are likewise shared by three properties each.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isRecording")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "recordingTimeSeconds")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "flashMode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "cameraMode")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
      "zoomRatio")

  /**
   * statusMessage is the only property whose JSON null is accepted, while every other property
   * throws on null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "statusMessage")

  /**
   * This field starts empty and is filled on the first fromJson call that lacks some property,
   * then reused by later calls.
   */
  @Volatile
  private var constructorRef: Constructor<RemoteTelemetry>? = null

  /**
   * The capacity of 37 is the exact length of the result, 21 characters for the prefix, 15 for the
   * type name and 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("RemoteTelemetry").append(')') }

  public override fun fromJson(reader: JsonReader): RemoteTelemetry {
    // These starting values are only placeholders: the direct path overwrites every one, and the
    // defaults path replaces any one whose mask bit is still set.
    var isRecording: Boolean? = false
    var isVideoPaused: Boolean? = false
    var recordingTimeSeconds: Long? = 0L
    var isFrontCamera: Boolean? = false
    var flashMode: Int? = 0
    var cameraMode: String? = null
    var zoomRatio: Float? = 0f
    var batteryLevel: Int? = 0
    var avgLuminance: Float? = 0f
    var focusScore: Float? = 0f
    var connectedClientsCount: Int? = 0
    var statusMessage: String? = null
    // mask0 starts with all 32 bits set, and reading option i clears bit i. For example, if only
    // isRecording and flashMode arrive, bits 0 and 4 are cleared, giving 0xFFFFFFEE. That is not
    // 0xFFFFF000, so the defaults constructor is used.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a name in options, or -1 for a name not listed. A name
      // that repeats overwrites the earlier value and clears the same bit again.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a non-nullable property throws at once instead of falling back to a
          // default.
          isRecording = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRecording",
              "isRecording", reader)
          mask0 = mask0 and (1).inv()
        }
        1 -> {
          isVideoPaused = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isVideoPaused",
              "isVideoPaused", reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          recordingTimeSeconds = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("recordingTimeSeconds", "recordingTimeSeconds", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          isFrontCamera = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFrontCamera",
              "isFrontCamera", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          flashMode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("flashMode",
              "flashMode", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          cameraMode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cameraMode",
              "cameraMode", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          zoomRatio = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("zoomRatio",
              "zoomRatio", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          batteryLevel = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batteryLevel",
              "batteryLevel", reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          avgLuminance = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("avgLuminance",
              "avgLuminance", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          focusScore = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("focusScore",
              "focusScore", reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          connectedClientsCount = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("connectedClientsCount", "connectedClientsCount", reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          // An explicit null is stored and still counts as present, so it is not replaced by a
          // default.
          statusMessage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader on the next name, or on the
          // end of the object.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff000 is the mask with exactly the low twelve bits cleared, so every property arrived
    // at least once. Each !! below then holds, because each non-nullable property was assigned a
    // non-null value.
    if (mask0 == 0xfffff000.toInt()) {
      return RemoteTelemetry(
        isRecording = isRecording!!,
        isVideoPaused = isVideoPaused!!,
        recordingTimeSeconds = recordingTimeSeconds!!,
        isFrontCamera = isFrontCamera!!,
        flashMode = flashMode!!,
        cameraMode = cameraMode!!,
        zoomRatio = zoomRatio!!,
        batteryLevel = batteryLevel!!,
        avgLuminance = avgLuminance!!,
        focusScore = focusScore!!,
        connectedClientsCount = connectedClientsCount!!,
        statusMessage = statusMessage
      )
    } else {
      // The cached constructor may be looked up twice by racing threads, which is harmless since
      // both find the same constructor. Marking the field volatile makes a stored value visible to
      // other threads.
      // The synthetic defaults constructor takes the twelve properties, an Int bitmask whose set
      // bits select default values, and a marker argument. Its parameter list has to match the
      // constructor's declared types and order exactly.
      val localConstructor: Constructor<RemoteTelemetry> = this.constructorRef ?:
          RemoteTelemetry::class.java.getDeclaredConstructor(Boolean::class.java,
          Boolean::class.java, Long::class.java, Boolean::class.java, Int::class.java,
          String::class.java, Float::class.java, Int::class.java, Float::class.java,
          Float::class.java, Int::class.java, String::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Properties that never arrived are passed as their placeholders, with cameraMode as null.
      // They are ignored because their bits in mask0 are still set.
      return localConstructor.newInstance(
        isRecording,
        isVideoPaused,
        recordingTimeSeconds,
        isFrontCamera,
        flashMode,
        cameraMode,
        zoomRatio,
        batteryLevel,
        avgLuminance,
        focusScore,
        connectedClientsCount,
        statusMessage,
        mask0,
        null
      )
    }
  }

  /**
   * Null input throws instead of writing JSON null. statusMessage goes through the nullable
   * adapter, so a null value reaches the writer's own null handling.
   */
  public override fun toJson(writer: JsonWriter, value_: RemoteTelemetry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isRecording")
    booleanAdapter.toJson(writer, value_.isRecording)
    writer.name("isVideoPaused")
    booleanAdapter.toJson(writer, value_.isVideoPaused)
    writer.name("recordingTimeSeconds")
    longAdapter.toJson(writer, value_.recordingTimeSeconds)
    writer.name("isFrontCamera")
    booleanAdapter.toJson(writer, value_.isFrontCamera)
    writer.name("flashMode")
    intAdapter.toJson(writer, value_.flashMode)
    writer.name("cameraMode")
    stringAdapter.toJson(writer, value_.cameraMode)
    writer.name("zoomRatio")
    floatAdapter.toJson(writer, value_.zoomRatio)
    writer.name("batteryLevel")
    intAdapter.toJson(writer, value_.batteryLevel)
    writer.name("avgLuminance")
    floatAdapter.toJson(writer, value_.avgLuminance)
    writer.name("focusScore")
    floatAdapter.toJson(writer, value_.focusScore)
    writer.name("connectedClientsCount")
    intAdapter.toJson(writer, value_.connectedClientsCount)
    writer.name("statusMessage")
    nullableStringAdapter.toJson(writer, value_.statusMessage)
    writer.endObject()
  }
}
