/*
 * Converts values for version 2, where every value is an object {"type": tag, "value": primitive}.
 * unmarshall uses the tag to choose a Kotlin type, decoding Base64 text into bytes or an Android
 * Bitmap. marshall goes the other way, tagging each Kotlin type and encoding bytes and bitmaps as
 * Base64 strings. The private make*Result helpers build these tagged objects.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.long

import org.json.JSONArray
import org.json.JSONObject

internal class MarshallerV2 : Marshaller
{
    override fun unmarshall (jsonValue: JsonElement): Any?
    {
        require (jsonValue is JsonObject)

        val typeElem = jsonValue["type"]
        // A missing or non-string "type", or a missing or non-primitive "value", fails require
        // with IllegalArgumentException.
        require (typeElem is JsonPrimitive && typeElem.isString)

        val value = jsonValue["value"]
        require (value is JsonPrimitive)

        // For example, {"type":"integer","value":42} gives Long 42. A JSON null under "string",
        // "binary" or "image" gives null.
        return when (typeElem.content)
        {
            "string"  -> value.contentOrNull
            "integer" -> value.long
            "number"  -> value.double
            "boolean" -> value.boolean
            "binary"  ->
            {
                value.contentOrNull?.let { Base64.decode (it, Base64.DEFAULT) }
            }
            "image" ->
            {
                // decodeByteArray returns null when the bytes are not a decodable image, so the
                // result can be null even for non-null text.
                value.contentOrNull?.let { Base64.decode (it, Base64.DEFAULT) }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            "null" -> null
            else -> throw IllegalArgumentException ("Unknown param type '${typeElem.content}'.")
        }
    }

    private fun makeBooleanResult (type: String, value: Boolean) = JsonObject(mapOf ("type" to JsonPrimitive (type), "value" to JsonPrimitive (value)))
    private fun makeNumberResult  (type: String, number: Number) = JsonObject(mapOf ("type" to JsonPrimitive (type), "value" to JsonPrimitive (number)))
    private fun makeStringResult  (type: String, value: String)  = JsonObject(mapOf ("type" to JsonPrimitive (type), "value" to JsonPrimitive (value)))
    private fun makeElementResult (type: String, element: JsonElement)  = JsonObject(mapOf ("type" to JsonPrimitive (type), "value" to element))

    override fun marshall (rawValue: Any?): JsonElement
    {
        return when (rawValue) {
            // Unit is tagged "void" and null is tagged "null", both with a JSON null value. A Char
            // is sent as its code, so 'A' goes out as integer 65.
            Unit -> makeElementResult ("void", JsonNull)
            null -> makeElementResult ("null", JsonNull)
            is Boolean -> makeBooleanResult ("boolean", rawValue)
            is Int, is Byte, is Short -> makeNumberResult ("integer", rawValue)
            is Char -> makeNumberResult ("integer", rawValue.code)
            is Double, is Float, is Long -> makeNumberResult ("number", rawValue)
            is String -> makeStringResult ("string", rawValue)
            is JsonArray, is JsonObject, is JSONObject, is JSONArray -> makeStringResult ("json", rawValue.toString ())
            is Bitmap -> {
                ByteArrayOutputStream().apply {
                    // compress signals failure by returning false, which require turns into
                    // IllegalArgumentException. NO_WRAP keeps the Base64 text on one line.
                    require (rawValue.compress (Bitmap.CompressFormat.PNG, 0, this)) { "cannot compress bitmap to png." }
                }.let {
                    makeStringResult ("image", Base64.encodeToString (it.toByteArray (), Base64.NO_WRAP))
                }
            }
            is ByteArray -> makeStringResult ("binary", Base64.encodeToString (rawValue, Base64.NO_WRAP))
            else -> throw IllegalArgumentException ("Unknown type '${rawValue::class.java}'.")
        }
    }
}
