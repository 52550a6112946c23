/*
 * Exception that keeps the given exception as its cause alongside a message.
 */
package app.reader.error

class WrappedException(msg: String, parent: Exception) : Exception(msg, parent)
