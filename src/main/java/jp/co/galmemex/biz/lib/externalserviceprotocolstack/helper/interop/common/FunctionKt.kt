@file:JvmName("FunctionKt")

package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import android.graphics.Bitmap
import java.nio.charset.StandardCharsets
import kotlin.reflect.KType

/**
 * convert parameter type from JSON PrimitiveStub to specific.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
internal fun castToParamType(value: Any?, expected: KType): Any? {
    // Coerces unmarshalled values to the declared parameter type. Any classifier not listed
    // throws, so callable parameters are limited to these types.
    return when (expected.classifier) {
        Boolean::class -> when {
            // Number is true unless zero and String is true unless empty, so "false" becomes true.
            value == null -> if (expected.isMarkedNullable) null else false
            value is Boolean -> value
            value is Number -> 0.0 != value.toDouble() // ! value is never Boolean
            value is String -> 0 < value.length // ! value is never (Boolean || Number)
            else -> throw RuntimeException("unhandled type")
        }
        Int::class -> when {
            value == null     -> if (expected.isMarkedNullable) null else 0
            value is Boolean  -> if (value) 1 else 0
            value is Number   -> value.toInt()
            // A non-numeric string throws here, and the caller reports it as an unmarshalling
            // failure.
            value is String   -> value.toInt() // ! value is never (Boolean || Number)
            else -> throw RuntimeException("unhandled type")
        }
        Double::class -> when {
            value == null      -> if (expected.isMarkedNullable) null else 0.0
            value is Boolean   -> if (value) 1.0 else 0.0
            value is Number    -> value.toDouble()
            value is String    -> value.toDouble() // ! value is never (Boolean || Number)
            else -> throw RuntimeException("unhandled type")
        }
        String::class -> when {
            // String, ByteArray and Bitmap give null for null input even when the parameter is
            // non-nullable.
            value == null                     -> null
            value is String                   -> value
            value is Boolean ||
                    value is Number           -> value.toString() // ! value is never String
            else -> throw RuntimeException("unhandled type")
        }
        ByteArray::class -> when {
            value == null         -> null
            // Strings are encoded as UTF-8 bytes.
            value is String       -> value.toByteArray(StandardCharsets.UTF_8)
                // NOTE: does not support Boolean and Number.
            value is ByteArray    -> value // ! value is never String
            else -> throw RuntimeException("unhandled type")
        }
        Bitmap::class -> when {
            value == null -> null
            value is Bitmap -> value
            else -> throw RuntimeException("unhandled type")
        }
        else -> throw RuntimeException("unhandled type")
    }
}
