/*
 * Base logger that drops messages below a minimum level and passes the rest to the subclass's
 * write.
 */
package app.logging3

abstract class Logger(var level: LogLevel) {
    abstract fun write(lvl: LogLevel, msg: String)

    fun info(msg: String) = log(LogLevel.INFO, msg)

    fun warning(msg: String) = log(LogLevel.WARNING, msg)

    fun error(msg: String) = log(LogLevel.ERROR, msg)

    fun debug(msg: String) = log(LogLevel.DEBUG, msg)


    fun log(lvl: LogLevel, msg: String) {
        if (isEnabled(lvl)) write(lvl, msg)
    }

    /**
     * Inline, so the message lambda is evaluated only when the level is enabled.
     */
    inline fun logLazy(lvl: LogLevel, msg: () -> String) {
        if (isEnabled(lvl)) write(lvl, msg())
    }

    /**
     * True when lvl is at or above level. With level WARNING, ERROR passes and INFO is dropped.
     */
    fun isEnabled(lvl: LogLevel) = level <= lvl
}
