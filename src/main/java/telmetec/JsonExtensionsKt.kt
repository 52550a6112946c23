/*
 * Null-aware helpers for reading and writing Gson JsonObjects. The add functions skip null values,
 * so absent data leaves no key at all rather than a JSON null. The getters check both that the key
 * is present and what kind of element it holds, returning a default (null unless one is given) on
 * any mismatch. The Required variants throw JsonParseException with the caller's message instead
 * of returning a default.
 */
package telmetec

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.math.BigDecimal

public fun JsonObject.addElement(key: String, element: JsonElement?) {
    if (element == null) return
    add(key, element)
}

public fun JsonObject.addBoolean(key: String, b: Boolean?) {
    if (b == null) return
    addProperty(key, b)
}

public fun JsonObject.addNumber(key: String, number: Number?) {
    if (number == null) return
    addProperty(key, number)
}

public fun JsonObject.addString(key: String, s: String?) {
    if (s == null) return
    addProperty(key, s)
}

public fun JsonObject.getRequiredInt(key: String, exceptionMessage: String): Int {
    // A key holding a non-numeric primitive passes this check, so Gson's asInt throws its own
    // exception instead of one carrying the given message.
    if (has(key) && get(key).isJsonPrimitive) {
        return get(key).asInt
    } else {
        throw JsonParseException(exceptionMessage)
    }
}

public fun JsonObject.getBigDecimal(key: String, defaultValue: BigDecimal? = null): BigDecimal? {
    if (has(key) && get(key).isJsonPrimitive) {
        return get(key).asBigDecimal
    }
    return defaultValue
}

public fun JsonObject.getJsonArray(key: String, defaultValue: JsonArray? = null): JsonArray? {
    if (has(key) && get(key).isJsonArray) {
        return get(key).asJsonArray
    }
    return defaultValue
}

public fun JsonObject.getJsonObject(key: String, defaultValue: JsonObject? = null): JsonObject? {
    if (has(key) && get(key).isJsonObject) {
        return get(key).asJsonObject
    }
    return defaultValue
}

public fun JsonObject.getString(key: String, defaultValue: String? = null): String? {
    // asString also converts numbers and booleans, so a value of 5 is returned as "5".
    if (has(key) && get(key).isJsonPrimitive) {
        return get(key).asString
    }
    return defaultValue
}

public fun JsonObject.getOrCreateJsonObject(key: String): JsonObject {
    // If the key exists but holds something other than an object, it is not replaced, and
    // asJsonObject throws IllegalStateException.
    if (!has(key)) {
        add(key, JsonObject())
    }
    return get(key).asJsonObject
}

public fun JsonObject.getRequiredString(key: String, exceptionMessage: String): String {
    if (has(key) && get(key).isJsonPrimitive) {
        return get(key).asString
    }

    throw JsonParseException(exceptionMessage)
}
