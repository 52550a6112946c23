package callback

/**
 * Carries the outcome of an asynchronous call back to its caller (ServiceInitializer), or what a
 * listener of the app.config3 observers receives.
 */
interface Callback<T>
