package app.bridge

/**
 * The app bridge registered by the SDK's app module.
 */
interface Bridge
