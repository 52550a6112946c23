/*
 * Plain Exception subclass carrying only a message, with no cause.
 */
package app.reader.error

class ProtocolException(msg: String) : Exception(msg)
