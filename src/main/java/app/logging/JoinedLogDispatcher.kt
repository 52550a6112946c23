/*
 * Joins all entries into one message, each prefixed by a newline, and logs it with the last
 * entry's level and tag. An empty list logs nothing.
 */
package app.logging

class JoinedLogDispatcher(logger: Logger) : LogDispatcher(logger) {
  override fun dispatch(logs: List<LogEntry>) {
    val message = logs.joinToString(separator = "") {
      "\n${it.message}"
    }.takeIf {
      it.isNotEmpty()
    }

    if (message != null) {
      logger.log(logs.last().level, logs.last().tag, message)
    }
  }
}
