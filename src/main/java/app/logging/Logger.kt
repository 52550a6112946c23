package app.logging

/**
 * The sink that receives the SDK's log entries once a [LogDispatcher] hands them over.
 *
 * @property isEnabled whether the logger wants each entry on its own; otherwise the entries of a
 * flush arrive joined into one message
 */
interface Logger {
  /**
   * When false, a flush sends one joined message instead of one per entry.
   */
  val isEnabled: Boolean

  fun log(level: Int, tag: String, message: String)
}
