package timer

/**
 * The SDK's timer, registered by the dependency module.
 */
interface Timer
