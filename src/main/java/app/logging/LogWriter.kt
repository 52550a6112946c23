package app.logging

/**
 * Buffers the entries a context and its children write until they are drained.
 */
class LogWriter {
  private val entries = mutableListOf<LogEntry>()

  @Synchronized
  fun write(level: Int, tag: String, message: String) {
    entries.add(LogEntry(level, tag, message))
  }

  /**
   * Returns every entry written so far, in order, and empties the buffer.
   */
  @Synchronized
  fun drain(): List<LogEntry> {
    // The copy is taken before clearing, so the returned list is not touched by later writes.
    val drained = entries.toList()
    entries.clear()
    return drained
  }
}
