package startup

/**
 * The outcome a ServiceInitializer reports through its Callback.
 */
class InitResult
