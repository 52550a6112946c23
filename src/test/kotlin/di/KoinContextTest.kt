/*
 * Checks that ServiceLocator, started after a Koin container is started through
 * KoinContext.holder, resolves the service from the current container. After a stop and restart it
 * returns the newly registered service, not the first; the finally block stops both even when an
 * assertion fails.
 */
package di

import app.service.Service
import locator.ServiceLocator
import org.junit.Assert.assertSame
import org.junit.Test
import org.koin.dsl.module

class KoinContextTest {
    private fun start(service: Service) {
        KoinContext.holder.start { modules(module { single { service } }) }
        ServiceLocator.start()
    }

    private fun stop() {
        KoinContext.holder.stop()
        ServiceLocator.stop()
    }

    @Test
    fun theServiceLocatorResolvesFromTheOuterContainerAgainAfterARestart() {
        val first = object : Service {}
        val second = object : Service {}
        try {
            start(first)
            assertSame(first, ServiceLocator.getService())
            stop()

            start(second)
            assertSame(second, ServiceLocator.getService())
        } finally {
            stop()
        }
    }
}
