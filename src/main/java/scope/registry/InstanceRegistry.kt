package scope.registry

import app.modules.DefinitionRegistry
import app.timing.SynchronizedMode

/**
 * Registry of values stored by key.
 */
class InstanceRegistry(val _koin: DefinitionRegistry) {

    /**
     * Values are keyed by string; clear drops all of them at once.
     */
    val cache = SynchronizedMode.createMap<String, Any>()
    fun clear() {
        cache.clear()
    }
}
