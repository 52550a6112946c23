/*
 * Single close operation that ScopeRegistry calls on every stored entry.
 */
package app.registry

internal interface Releasable {
    fun close()
}
