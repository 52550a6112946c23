package logging

/** The SDK logger, as the configuration and the dependency module name it. */
typealias Logger = app.logging.Logger
