/*
 * Converts values between kotlinx JSON elements and plain Kotlin values for version 1, where a
 * value is a bare primitive or array with no type tag. It reads incoming primitives, turns results
 * into elements and renders an element as the text for the caller.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.double

import org.json.JSONArray
import org.json.JSONObject

internal class MarshallerV1 : Marshaller
{
    override fun unmarshall (jsonValue: JsonElement): Any?
    {
        // Objects and arrays fail this require with IllegalArgumentException.
        require (jsonValue is JsonPrimitive)

        return when
        {
            jsonValue.isString -> jsonValue.content
            jsonValue is JsonNull -> null
            else ->
            {
                // With no type tag, the kind is tried in this order: "true" gives Boolean and 42
                // gives Int. 3.5, or 3000000000 (beyond Int), gives Double, and non-numeric text
                // makes double throw.
                jsonValue.booleanOrNull
                    ?: jsonValue.intOrNull
                    ?: jsonValue.double
            }
        }
    }

    override fun marshall (rawValue: Any?): JsonElement
    {
        return when (rawValue)
        {
            // Unit and null both become JsonNull. JSONArray is parsed again from its text, and
            // JSONObject or any other type throws.
            null, Unit   -> JsonNull
            is Boolean   -> JsonPrimitive (rawValue)
            is Number    -> JsonPrimitive (rawValue)
            is String    -> JsonPrimitive (rawValue)
            is JSONArray -> Json.parseToJsonElement(rawValue.toString()) as JsonArray
            else -> throw IllegalArgumentException ("unhandled type '${rawValue.javaClass}'")
        }
    }

    override fun formatInvokeResult (invokeResult: JsonElement): String
    {
        return when
        {
            invokeResult is JsonObject -> ""
            invokeResult is JsonArray  -> invokeResult.toString ()
            // Strings are quoted and escaped, so a"b becomes "a\"b". Other primitives such as 42
            // or JsonNull are written as bare content, and objects give an empty string.
            invokeResult is JsonPrimitive && invokeResult.isString  -> JSONObject.quote(invokeResult.content)
            invokeResult is JsonPrimitive -> invokeResult.content
            else -> throw IllegalStateException ()
        }
    }
}
