/*
 * Registers Koin factories, so each injection builds a new Bridge and a new GatewayRepository.
 */
package app.di4

import app.bridge.Bridge
import app.bridge.BridgeImpl
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import payments.gateway.repository.GatewayRepository
import payments.gateway.repository.GatewayRepositoryApi

object AppModule {
    val koinModule = module {
        factory<Bridge> { BridgeImpl(androidContext()) }
        // get() resolves the constructor argument from the graph.
        factory<GatewayRepository> { GatewayRepositoryApi(get()) }
    }
}
