package app.service

/**
 * The service the ServiceLocator hands out; the SDK configuration holds it as its activity
 * provider.
 */
interface Service
