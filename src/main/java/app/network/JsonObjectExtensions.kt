/*
 * Reads a Gson string member, using the fallback when absent or JSON null.
 */
package app.network

import com.google.gson.JsonObject

fun JsonObject.getStringOrDefault(key: String, default: String? = null): String? {
    return if (!has(key) || get(key).isJsonNull) {
        default
    } else {
        get(key).asString
    }
}
