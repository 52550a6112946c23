package app.errors

/**
 * The SDK form of a stale-version failure: a state's action was used after the transaction moved on
 * or after it was already used.
 */
class StaleVersionError : Exception()
