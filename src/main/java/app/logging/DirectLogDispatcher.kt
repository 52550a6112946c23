/*
 * Passes each entry to the logger separately, keeping that entry's own level and tag.
 */
package app.logging

class DirectLogDispatcher(logger: Logger) : LogDispatcher(logger) {
  override fun dispatch(logs: List<LogEntry>) {
    for (entry in logs) {
      logger.log(entry.level, entry.tag, entry.message)
    }
  }
}
