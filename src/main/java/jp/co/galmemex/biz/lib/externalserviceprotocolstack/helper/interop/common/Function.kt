/*
 * Wraps one annotated Kotlin function, bound to a specific instance, so that it can be called with
 * a JSON array of arguments and return formatted JSON text. `from` reads the Invocable and
 * ProtocolVersion annotations to build a Function, or returns null when Invocable is absent.
 * `invoke` parses the parameter text and unmarshalls each element through the given Marshaller. It
 * then coerces each value with castToParamType, calls the method inside runBlocking, and finally
 * marshalls and formats the result. castToParamType converts loosely typed values to Boolean, Int,
 * Double, String, ByteArray or Bitmap parameters.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import android.graphics.Bitmap
import java.nio.charset.StandardCharsets
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.ProtocolVersion
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.unwrapInvocationTargetException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspendBy

/**
 * immutable properties, but contains instance.
 */
class Function private constructor(
    val functionName: String,
    val targetInstance: Any,
    val method: KFunction<*>,
    val introducedProtocolVersion: Int,
    val deletedProtocolVersion: Int?
) {

    /**
     * Arguments are positional, and trailing ones may be omitted only when the parameter has a
     * default; structural errors throw RuntimeException, while count and conversion errors throw
     * IllegalArgumentException.
     */
    fun invoke(marshaller: Marshaller, rawParams: String): String {

        // Valid JSON that is an object or primitive rather than an array fails the cast and is
        // reported the same way as malformed text.
        val joDes =
            try {
                (Json.parseToJsonElement(rawParams) as JsonArray)
            } catch (e: ClassCastException) {
                throw RuntimeException("invalid parameter JSON format.", e)
            }
            catch (e: SerializationException) {
                throw RuntimeException("invalid parameter JSON format.", e)
            }

        val numberOfParam = method.parameters.count { it.kind == KParameter.Kind.VALUE}
        if (joDes.size > numberOfParam) {
            throw IllegalArgumentException("too many arguments(args=${joDes.size}, max=$numberOfParam).")
        }
        // Non-value parameters such as the instance come first in `parameters`, so for a member
        // with two value parameters the size is 3, the origin is 1, and the parameter with index 1
        // maps to array element 0.
        val paramOrigin = method.parameters.size - numberOfParam

        val passedParams = mutableMapOf<KParameter, Any?>().also { params ->
            method.parameters.forEach { kp ->
                when (kp.kind) {
                    KParameter.Kind.INSTANCE -> params[kp] = targetInstance
                    KParameter.Kind.EXTENSION_RECEIVER -> Unit
                    KParameter.Kind.VALUE -> {
                        val paramIndex = kp.index - paramOrigin
                        // An omitted optional parameter is left out of the map so that callBy
                        // applies its default.
                        if (paramIndex >= joDes.size) {
                            // it is not passed.
                            if (kp.isOptional) return@forEach
                            else throw IllegalArgumentException("too few arguments('${kp.name}' is not passed.")
                        }

                        val jeo = joDes[paramIndex]
                        // Failures from castToParamType are caught here too, so every conversion
                        // problem becomes one IllegalArgumentException.
                        val rawParam = kotlin.runCatching {
                            // ! unmarshall throws arbitrary exception, catch "ALL"
                            val rp = marshaller.unmarshall(jeo)
                            castToParamType(rp, kp.type)
                        }
                        if (rawParam.isFailure) {
                            // The position is reported as 1-based, so the first array element
                            // appears as param1.
                            throw IllegalArgumentException("Unmarshalling '$functionName.param${paramIndex + 1}' to '${kp.type}' is failed.", rawParam.exceptionOrNull())
                        }
                        params[kp] = rawParam.getOrNull()
                    }
                    else -> Unit
                }
            }
        }

        val rawResult =
            try {
                // Suspend targets run to completion here, blocking the calling thread until they
                // finish.
                runBlocking {
                    if (method.isSuspend) method.callSuspendBy(passedParams)
                    else method.callBy(passedParams)
                }
            }
            catch (e: Throwable) {
                // Only failures of the call itself pass through this unwrapping; marshalling
                // errors below are wrapped separately.
                throw e.unwrapInvocationTargetException()
            }

        val resultJsonElement =
            try {
                // Unit-returning functions are marshalled as null rather than as the Unit object.
                marshaller.marshall(
                    if (method.returnType.classifier == Unit::class) null
                    else rawResult)
            }
            catch (e: Throwable) {
                // ! marshall throws arbitrary exception, catch "ALL"
                throw RuntimeException("Marshalling '$functionName.result' from '${rawResult?.javaClass ?: "null"}' is failed.", e)
            }

        // The default formatting is the element's JSON text, but a Marshaller may override it.
        return marshaller.formatInvokeResult(resultJsonElement)
    }

    companion object {
        /**
         * construct [Function] from [method].
         * if [method] is NOT annotated by [Invocable], return null.
         */
        fun from(targetInstance: Any, method: KFunction<*>, functionPrefix: String = "") : Function? {
            // Only the first Invocable annotation is used, and a missing one yields null, so
            // callers can pass every member and keep only the non-null results.
            val invocable = method.annotations.firstOrNull { it is Invocable } as? Invocable ?: return null

            // The prefix is applied even when a name is given: with prefix "svc." the method foo
            // becomes "svc.foo", and name "bar" becomes "svc.bar".
            val functionName = functionPrefix + invocable.name.ifEmpty { method.name }

            // version group
            val ann = method.annotations.firstOrNull { it is ProtocolVersion } as? ProtocolVersion
            // Without ProtocolVersion, the function counts as introduced in version 1 and never
            // deleted; a deleted value of 0 also maps to null.
            val (introducedProtocolVersion, deletedProtocolVersion) =
                if (ann == null) 1 to null
                else ann.value to ann.deleted.takeIf { it != 0 }

            return Function(functionName, targetInstance, method, introducedProtocolVersion, deletedProtocolVersion)
        }
    }
}

/**
 * convert parameter type from JSON PrimitiveStub to specific.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
internal fun castToParamType(value: Any?, expected: KType): Any? {
    // The nullable marker only changes null handling for Boolean, Int and Double; String,
    // ByteArray and Bitmap return null for null regardless.
    return when (expected.classifier) {
        Boolean::class -> when {
            value == null -> if (expected.isMarkedNullable) null else false
            value is Boolean -> value
            // Any non-zero number is true, e.g. 0.5 gives true and 0 gives false.
            value is Number -> 0.0 != value.toDouble() // ! value is never Boolean
            // Any non-empty string is true, so "false" converts to true.
            value is String -> 0 < value.length // ! value is never (Boolean || Number)
            else -> throw RuntimeException("unhandled type")
        }
        Int::class -> when {
            value == null     -> if (expected.isMarkedNullable) null else 0
            value is Boolean  -> if (value) 1 else 0
            // Fractions are truncated, e.g. 2.9 becomes 2.
            value is Number   -> value.toInt()
            // Non-integer text such as "1.5" throws NumberFormatException, which invoke reports as
            // an unmarshalling failure.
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
            value == null                     -> null
            value is String                   -> value
            value is Boolean ||
                    value is Number           -> value.toString() // ! value is never String
            else -> throw RuntimeException("unhandled type")
        }
        ByteArray::class -> when {
            value == null         -> null
            // Strings are encoded to their UTF-8 bytes.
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
