/*
 * Keeps one module's registrations: factories keyed by a string built from each factory's bean
 * definition, a separate set of single-instance definitions, scopes and included modules. Identity
 * rests on an id drawn when the module is constructed, so two modules with identical contents are
 * still unequal.
 */
package app.di.modules

import instance.Factory
import instance.SingleInstanceFactory
import app.inject.InstanceKey
import app.qualifier.QualifierHolder
import app.timing.SynchronizedMode

class ModuleDefinition(
    val createdAtStart: Boolean = false
) {
    /**
     * equals and hashCode compare only this id, so modules can be held in hash sets without
     * hashing their contents.
     */
    private val moduleId: String = SynchronizedMode.instance.nextId()

    var definitions = HashSet<SingleInstanceFactory<*>>()

    val factories = HashMap<String, Factory<*>>()

    val scopes = HashSet<QualifierHolder>()

    val includedModules: MutableList<ModuleDefinition> = ArrayList()

    fun registerFactory(instanceFactory: Factory<*>) {
        // The first three components of the bean definition become the qualifier, class and scope
        // qualifier that make up the key.
        val (qualifier, clazz, scopeQualifier) = instanceFactory.beanDefinition
        val mapping = InstanceKey.createKey(qualifier, clazz, scopeQualifier)

        putFactory(mapping, instanceFactory)
    }

    fun addDefinition(instanceFactory: SingleInstanceFactory<*>) {
        definitions.add(instanceFactory)
    }

    fun putFactory(mapping: String, factory: Factory<*>) {
        // A second factory under the same key replaces the first without any check.
        factories[mapping] = factory
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class is compared, so a subclass instance is never equal to a
        // ModuleDefinition.
        if (other?.javaClass != ModuleDefinition::class.java) return false

        other as ModuleDefinition
        if (moduleId != other.moduleId) return false

        return true
    }

    override fun hashCode(): Int = moduleId.hashCode()
}
