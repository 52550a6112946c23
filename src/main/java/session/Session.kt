package session

/**
 * Marks the SDK's session object (the SessionScope the dependency module holds as a single).
 */
interface Session
