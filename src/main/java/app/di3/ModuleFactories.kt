/*
 * Registers a named Koin factory that builds GsonAdapterRegistration instances. Several adapters
 * can then sit side by side under distinct qualifiers, and each lookup runs the definition afresh.
 */
package app.di3

import com.ixvaza.cps.utils.api.GsonAdapterRegistration
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Definition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

@OptIn(KoinInternalApi::class)
fun Module.declareFactory(
    name: String,
    definition: Definition<GsonAdapterRegistration>
): KoinDefinition<out GsonAdapterRegistration> {
    val factory = FactoryInstanceFactory(
        BeanDefinition(named("_root_"), GsonAdapterRegistration::class,
            named(name), definition, Kind.Factory, emptyList())
    )
    indexPrimaryType(factory)
    // indexPrimaryType makes the factory resolvable by type and name, and bind also lists it under
    // GsonAdapterRegistration as a secondary type.
    return KoinDefinition(this, factory).bind(GsonAdapterRegistration::class)
}
