/*
 * Base for Gson serializers that take a delegate and match a type name, logging each check.
 */
package app.serialization

import app.logging.BufferedLogContext
import com.google.gson.JsonSerializer

internal abstract class BaseSerializer<T> : JsonSerializer<T> {
    abstract fun setDelegate(delegate: JsonSerializer<T>?)

    lateinit var tracer: BufferedLogContext
    lateinit var type: String

    /**
     * Both lateinit fields must be set before this runs.
     */
    fun isType(value: String): Boolean {
        tracer.logBlock("checkType") {
            indented {
                logPrefixed("type", value)
            }
        }

        return value == type
    }
}
