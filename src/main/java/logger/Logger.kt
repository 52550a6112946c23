package logger

/** The SDK logger, as the reader factories name it. */
typealias Logger = app.logging.Logger
