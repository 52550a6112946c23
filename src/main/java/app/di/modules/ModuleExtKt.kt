/*
 * Flattens a tree of modules into one ordered set and builds the error raised for a duplicate
 * definition.
 */
package app.di.modules

import instance.Factory
import app.reader.error.DeviceException

fun flattenModules(modules: List<ModuleDefinition>): Set<ModuleDefinition> {
    // LinkedHashSet keeps first-visit order and holds a module reached by two paths only once.
    val set = LinkedHashSet<ModuleDefinition>()
    collectModules(modules, set)
    return set
}

// Depth-first: each module is added before the modules it includes.
private fun collectModules(
    modules: List<ModuleDefinition>,
    collector: MutableSet<ModuleDefinition>
) {
    modules.forEach { module: ModuleDefinition ->
        collector.add(module)
        collectModules(module.includedModules, collector)
    }
}

fun throwAlreadyDefined(factory: Factory<*>, mapping: String) {
    // The message names the bean definition and the key it collided on.
    throw DeviceException(
        "Already existing definition for ${factory.beanDefinition} at $mapping"
    )
}
