/*
 * Holds one component instance: create builds a fresh one via the factory, reset drops it, and use
 * throws the configured exception until create has run.
 */
package app.koin

import app.errors.ComponentNotInitializedException

class ComponentHolder<T : KoinComponentBase>(
    private val notInitializedException: IllegalStateException = ComponentNotInitializedException(),
    private val koinComponentFactory: () -> T
) {
    private var instance: T? = null

    fun create() {
        instance = koinComponentFactory()
    }

    fun reset() {
        instance = null
    }

    fun <Out> use(func: (T) -> Out): Out {
        return func(instance ?: throw notInitializedException)
    }
}
