package app.service

/**
 * The Service handed out while none can be resolved.
 */
class NullService : Service
