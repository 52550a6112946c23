package app.di3

import com.ixvaza.cps.utils.api.GsonAdapterRegistration
import app.inject.BeanDefinition
import app.inject.Kind
import app.inject.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import org.koin.dsl.bind

/**
 * Registers a factory, so each lookup under this name builds a new GsonAdapterRegistration in the
 * root scope.
 */
fun Module.declareFactory(
    name: String,
    definition: Function2<Scope, ParametersHolder, GsonAdapterRegistration>
): KoinDefinition<out GsonAdapterRegistration> {
    val factory = FactoryInstanceFactory(
        BeanDefinition(ScopeRegistry.rootScopeQualifier, GsonAdapterRegistration::class,
            named(name), definition, Kind.Factory, emptyList())
    )
    // Indexing under the primary type lets the definition be found by its qualifier before the
    // extra bind below.
    indexPrimaryType(factory)
    // The bind also exposes the definition as GsonAdapterRegistration, so several named adapters
    // can be collected by type.
    return KoinDefinition(this, factory).bind(GsonAdapterRegistration::class)
}
