/*
 * Rethrows the abort unless its owner is this exact object, compared by identity.
 */
package flow.internal

internal fun checkAbortOwner(exception: AbortFlowException, owner: Any) {
    if (exception.owner !== owner) throw exception
}
