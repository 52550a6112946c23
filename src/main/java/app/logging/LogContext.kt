package app.logging

/**
 * Nested [LogContext] records carry a depth value and provide the logic to 
 * indent log output to visually communicate nested logging contexts.
 *
 * @property tag the logging tag
 * @property level the logging level for operation
 * @property depth the indented depth to apply to logging messages
 * @property writer the LogWriter for this instance of LogContext
 * @property isMasked whether values passed to [logValue] are hidden
 */
open class LogContext(
         val tag: String,
         val level: Int,
         val depth: Int,
         val writer: LogWriter,
         val isMasked: Boolean,
) {

  /**
   * Apply the logging “depth“ to the given message and append it to the 
   * logger's LogWriter
   */
  open fun logMessage(message: String): LogContext {
    // Depth 2 yields four spaces then "|-", so "msg" becomes "    |-msg"; depth 0 stays
    // unindented.
    val indentedMessage = if (depth != 0) {
      "".padStart(depth * 2) + "|-" + message
    } else {
      message
    }

    // The writer receives every line with this context's level and tag.
    writer.write(level, tag, indentedMessage)

    // Returning this lets calls be chained on the same context.
    return this
  }

  /**
   * The value is interpolated as written and is never masked, unlike logValue.
   */
  open fun logPrefixed(prefix: String, value: Any?): LogContext {
    return logMessage("$prefix $value")
  }

  /**
   * Prefix the given value and pass it to logMessage
   * 
   * I.e.
   * "value: 3000"
   *
   * When [isMasked] is set, a non-null value is replaced by asterisks.
   */
  open fun logValue(key: String, value: Any?): LogContext {
    val message = if (isMasked) {
      // A null value still prints as null, so masking hides content but not absence.
      if (value == null) "$key null" else "$key ***********"
    } else {
      "$key $value"
    }
    return logMessage(message)
  }

  /**
   * A plain message, for callers that pass no value: the same as [logMessage].
   */
  fun logValue(message: String): LogContext = logMessage(message)

  /**
   * The same as [logMessage], for callers that want no result.
   */
  fun log(message: String) {
    logMessage(message)
  }

  /**
   * Invoke the given function with a new instance of [LogContext].
   *
   * Any context which requires nested contexts can override this method to
   * grab the freshly generated [LogContext] and perform un/registering of
   * the [LogWriter] hooks
   */
  open fun indented(func: LogContext.() -> Unit): LogContext {
    // The child shares the writer and masking and keeps the level, adding one indent step.
    val childLogger = LogContext(tag, level, depth + 1, writer, isMasked)

    func(childLogger)

    return this
  }

  /**
   * Raise the LogLevel by one and invoke the given function with a new [LogContext]
   * instance
   *
   * Any context which requires nested contexts can override this method to
   * grab the freshly generated [LogContext] and perform un/registering of
   * the [LogWriter] hooks
   */
  open fun grouped(func: LogContext.() -> Unit): LogContext {
    // The level rises by one together with the depth, so grouped output differs in both.
    val childLogger = LogContext(tag, level + 1, depth + 1, writer, isMasked)

    func(childLogger)

    return this
  }

  /**
   * The same as [indented].
   */
  fun withChild(func: LogContext.() -> Unit): LogContext = indented(func)

  /**
   * The same as [grouped].
   */
  fun withLowerChild(func: LogContext.() -> Unit): LogContext = grouped(func)

}
