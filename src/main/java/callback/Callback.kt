package callback

/**
 * Carries the outcome of an asynchronous call back to its caller (ServiceInitializer).
 */
interface Callback<T>
