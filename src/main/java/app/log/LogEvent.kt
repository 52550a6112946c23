package app.log

import app.logging.LogLevel

/**
 * One log record as it leaves the SDK: the plugin sends [toMap] as JSON on its log channel.
 */
data class LogEvent(
    val tag: String,
    val message: String,
    val level: LogLevel,
) {
    /**
     * level goes out by its name, e.g. "Warn", not by its number.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "tag" to tag,
        "message" to message,
        "level" to level.name,
    )
}
