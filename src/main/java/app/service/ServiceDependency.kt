package app.service

/**
 * A dependency the core SDK's ServiceLocator component injects.
 */
interface ServiceDependency
