/*
 * Resolves Koin from the owning container's application; calls fail with
 * ComponentNotInitializedException until that container is started.
 */
package app.koin

import app.errors.ComponentNotInitializedException
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

abstract class KoinComponentBase(val context: KoinContainer) : KoinComponent {
    override fun getKoin(): Koin {
        val moduleLoader = context.scope ?: throw ComponentNotInitializedException()
        return moduleLoader.koin
    }
}
