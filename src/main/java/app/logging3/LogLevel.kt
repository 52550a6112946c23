/*
 * Severity levels in rising order; Logger compares them by declaration order.
 */
package app.logging3

enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
}
