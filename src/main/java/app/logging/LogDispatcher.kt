/*
 * Base for sending log entries to a logger. create picks per-entry dispatch for an enabled logger
 * and one joined message otherwise.
 */
package app.logging

abstract class LogDispatcher(val logger: Logger) {
  abstract fun dispatch(logs: List<LogEntry>)

  companion object {
    fun create(logger: Logger): LogDispatcher {
      return if (logger.isEnabled) {
        DirectLogDispatcher(logger)
      } else {
        JoinedLogDispatcher(logger)
      }
    }
  }

}
