/*
 * Converts a kotlinx JsonArray to an org.json JSONArray by parsing its text form again.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import org.json.JSONArray
import org.json.JSONException

/**
 * [JsonArray]を[JSONArray]に変換します。
 *
 * @return 変換後の[JSONArray]
 */
fun JsonArray.toJSONArray(): JSONArray = try {
    JSONArray(this.toString())
} catch (e: JSONException) {
    // Parse failures surface as SerializationException, with the JSONException kept as its cause.
    throw SerializationException(e)
}
