/*
 * Extends LogContext so that each write is drained from its LogWriter at once and handed to a
 * LogDispatcher, which forwards the entries to a Logger. The secondary constructor chooses the
 * dispatcher through LogDispatcher.create and starts with a new LogWriter. logBlock writes the
 * pending message unindented, then logs into a child context at the same depth, and finally
 * flushes the whole block together.
 */
package app.logging

class BufferedLogContext(
  tag: String,
  level: Int,
  val pendingMessage: String?,
  val dispatcher: LogDispatcher,
  writer: LogWriter,
  isMasked: Boolean,
) : LogContext(
  tag = tag,
  level = level,
  depth = 0,
  writer = writer,
  isMasked = isMasked,
) {
  constructor(
    name: String,
    level: Int,
    pendingMessage: String?,
    realLogger: Logger,
    masked: Boolean,
  ) : this(
    name,
    level,
    pendingMessage,
    LogDispatcher.create(realLogger),
    LogWriter(),
    masked
  )

  override fun logMessage(message: String): LogContext {
    super.logMessage(message)

    flush()

    return this
  }

  override fun logValue(key: String, value: Any?): LogContext {
    super.logValue(key, value)

    flush()

    return this
  }

  override fun indented(func: LogContext.() -> Unit): LogContext {
    super.indented(func)

    flush()

    return this
  }

  override fun grouped(func: LogContext.() -> Unit): LogContext {
    super.grouped(func)

    flush()

    return this
  }

  /**
   * Hand the buffered log entries over to the dispatcher.
   */
  fun flush() {
    val logs = writer.drain()

    dispatcher.dispatch(logs)
  }

  /**
   * Write the pending message and the optional message, run [logLambda] on a
   * child context and flush everything at once.
   */
  fun logBlock(optionalMessage: String? = null, logLambda: LogContext.() -> Unit = {}) {
    if (pendingMessage != null) {
       writer.write(level, tag, pendingMessage)
    }

    // The child is a plain LogContext that shares this writer, so its writes are not flushed one
    // by one. They reach the dispatcher together in the flush below.
    val childLogger = LogContext(tag, level, depth, writer, isMasked)

    optionalMessage?.let {
      childLogger.logMessage(it)
    }

    logLambda(childLogger)

    flush()
  }

  /**
   * The same as [logBlock].
   */
  fun start(optionalMessage: String? = null, logLambda: LogContext.() -> Unit = {}) =
    logBlock(optionalMessage, logLambda)

}
