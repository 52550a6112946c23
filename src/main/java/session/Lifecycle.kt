package session

/**
 * Marks an object that lives as long as the SDK's container.
 */
interface Lifecycle
