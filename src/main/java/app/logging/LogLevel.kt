package app.logging

/**
 * Log levels, from the most to the least severe. [level] grows as severity falls, so a lower
 * child (level + 1) logs one step below its parent.
 */
enum class LogLevel(val level: Int) {
  /**
   * Example: a child of Info (3) logs at Debug (4).
   */
  Error(1),
  Warn(2),
  Info(3),
  Debug(4),
  Verbose(5)
}
