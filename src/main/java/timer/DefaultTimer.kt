package timer

/**
 * The default [Timer].
 */
class DefaultTimer : Timer
