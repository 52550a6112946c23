/*
 * Unchecked exception that carries only a message, for data errors.
 */
package app.error2

class DataException(message: String) : RuntimeException(message)
