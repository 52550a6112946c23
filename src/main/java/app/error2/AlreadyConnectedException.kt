package app.error2

/**
 * Thrown by a reader adapter's connect when the reader service already has a listener.
 */
class AlreadyConnectedException : RuntimeException()
