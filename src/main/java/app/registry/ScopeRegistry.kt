/*
 * Keeps Releasable entries by string key and closes every stored entry on closeAll.
 */
package app.registry

import app.modules.DefinitionRegistry

internal class ScopeRegistry(
    internal val _koin: DefinitionRegistry,
) {
    internal val scopes = HashMap<String, Releasable>()

    fun closeAll() = scopes.values.forEach(Releasable::close)
}
