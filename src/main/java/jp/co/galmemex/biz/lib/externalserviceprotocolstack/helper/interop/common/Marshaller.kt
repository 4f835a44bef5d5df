package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import kotlinx.serialization.json.JsonElement

/**
 * marshall/unmarshall between [Any] and [JsonElement].
 */
interface Marshaller {
    /** format the value of destination function. */
    fun formatInvokeResult(invokeResult: JsonElement): String {
        // By default the result becomes its JSON text; override this to wrap or reformat it.
        return invokeResult.toString()
    }

    /** marshall Kotlin type value to JSON value.  */
    fun marshall(rawValue: Any?) : JsonElement

    /** unmarshall JSON value to Kotlin type value. */
    fun unmarshall(jsonValue: JsonElement): Any?
}
