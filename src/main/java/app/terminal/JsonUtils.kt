package app.terminal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading helpers for the JSON arguments that Dart sends.
 */
object JsonUtils {
    /** The string under [key], or null when the key is missing or holds JSON null. */
    fun getStringOrNull(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.getString(key)

    /**
     * Elements keep their JSON types; a JSON null element comes back as JSONObject.NULL, not null.
     */
    fun toList(array: JSONArray): List<Any?> = (0 until array.length()).map { array.opt(it) }
}
