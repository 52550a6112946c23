/*
 * Builds BufferedLogContexts for one logger. The third argument becomes the pending message, and
 * enabled becomes the masking flag.
 */
package app.logging

class LogContextFactory(
  val logger: Logger,
  val enabled: Boolean = true
) {

  fun create(name: String, level: Int, tag: String?): BufferedLogContext {
    return BufferedLogContext(name, level, tag, logger, enabled)
  }

  fun createForLevel(name: String, logLevel: LogLevel, tag: String? = null): BufferedLogContext {
    return create(name, logLevel.level, tag)
  }

}
