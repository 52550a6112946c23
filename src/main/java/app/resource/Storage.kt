package app.resource

/**
 * A small persistent key/value store of text values.
 */
interface Storage {
    fun putValue(name: String, value: String)

    /**
     * Null when nothing was stored under the name.
     */
    fun getValue(name: String): String?
}
