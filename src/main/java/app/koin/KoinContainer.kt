/*
 * Owns a Koin application that KoinComponentBase reads: start builds it from the declarations,
 * stop closes and clears it.
 */
package app.koin

import org.koin.core.KoinApplication
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.koinApplication

abstract class KoinContainer {

    var scope: KoinApplication? = null
        private set

    fun start(koinDeclarations: KoinAppDeclaration) {
        scope = koinApplication(true, koinDeclarations)
    }

    fun stop() {
        scope?.close()
        scope = null
    }
}
