/*
 * A Throwable carrying only a message string, visible within this module.
 */
package exception

internal class MessageException(message: String) : Throwable(message)
