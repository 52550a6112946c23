/*
 * Checks that a component bound to a KoinContainer resolves dependencies only between start and
 * stop. It also checks that ServiceLocator returns NullService until it is started. Both tests
 * start and stop shared singletons, so each must end with them stopped for the next test.
 */
package app.koin

import app.di.ServiceContext
import app.errors.ComponentNotInitializedException
import app.service.NullService
import app.service.Service
import locator.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.component.get
import org.koin.dsl.module

class KoinContainerTest {
    /**
     * An object, so one container is shared by every test method; the first test therefore has to
     * leave it stopped.
     */
    private object Container : KoinContainer()

    private class Component : KoinComponentBase(Container) {
        fun value(): String = get()
    }

    @Test
    fun componentsResolveOnlyWhileTheContainerIsStarted() {
        val component = Component()
        assertTrue(runCatching { component.value() }.exceptionOrNull() is ComponentNotInitializedException)

        Container.start { modules(module { single { "value" } }) }
        assertEquals("value", component.value())

        Container.stop()
        assertTrue(runCatching { component.value() }.exceptionOrNull() is ComponentNotInitializedException)
    }

    @Test
    fun serviceLocatorFallsBackToNullServiceOutsideStartAndStop() {
        val service = object : Service {}
        ServiceContext.start { modules(module { single<Service> { service } }) }
        try {
            assertTrue(ServiceLocator.getService() is NullService)

            ServiceLocator.start()
            assertSame(service, ServiceLocator.getService())

            ServiceLocator.stop()
            assertTrue(ServiceLocator.getService() is NullService)
        } finally {
            // These stops run even when an assertion fails, so neither the locator nor the context
            // stays started for later tests.
            ServiceLocator.stop()
            ServiceContext.stop()
        }
    }
}
