/*
 * Tracks scopes by id and keeps a set of known scope qualifiers. Construction creates the root
 * scope and registers it in both collections. loadModules adds each module's scope qualifiers, and
 * duplicates are ignored because the set is a HashSet. deleteScope drops the scope's instances
 * from the registry and then removes the scope by id. close first closes every scope and then
 * empties both collections, so the root scope is removed too.
 */
package scope.registry

import app.di.modules.ModuleDefinition
import app.modules.DefinitionRegistry
import app.qualifier.QualifierHolder
import app.qualifier.named
import app.scope.BeanScope
import app.timing.SynchronizedMode

/**
 * Registry of the scopes and their qualifiers.
 */
class Qualifiers(val _koin: DefinitionRegistry) {

    companion object {
        val rootQualifier = named("_root_")
    }

    val scopeIds = HashSet<QualifierHolder>()
    val scopes = SynchronizedMode.createMap<String, BeanScope>()
    private val rootScope = BeanScope(rootQualifier, "_root_", true, _koin)

    init {
        scopeIds
            .add(rootScope.getScopeQualifier())
        scopes[rootScope.getId()] = rootScope
    }

    /**
     * Close and delete all scopes.
     */
    fun close() {
        closeScopes()
        scopes.clear()
        scopeIds.clear()
    }

    /**
     * Closes all scopes.
     */
    fun closeScopes() {
        // The loop runs over a copied list, so changes to scopes during the close calls do not
        // affect it.
        scopes.values.toList().forEach { scope ->
            scope.close()
        }
    }

    /**
     * Deletes a scope.
     */
    fun deleteScope(scope: BeanScope) {
        _koin.getInstances().dropScope(scope)
        // delete scope
        scopes.remove(scope.getId())
    }

    fun getRootScope(): BeanScope = rootScope

    /**
     * Loads a module definition.
     */
    private fun loadModule(module: ModuleDefinition) {
        scopeIds.addAll(module.getScopes())
    }

    /**
     * Loads multiple module definitions.
     */
    fun loadModules(modules: Set<ModuleDefinition>) =
        modules.forEach { loadModule(it) }
}
