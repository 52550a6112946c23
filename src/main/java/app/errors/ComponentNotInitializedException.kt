package app.errors

/**
 * Thrown when a component is used before its container or holder has been started.
 */
class ComponentNotInitializedException : IllegalStateException("Component not initialized")
