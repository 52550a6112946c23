/*
 * Provides a Koin module that registers the default DeviceMapper under a type qualifier; the
 * factory returns the same Kotlin object each time.
 */
package app.hardware

import app.device.DeviceMapper as DefaultDeviceMapper
import app.mapping.DeviceMapper
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

object ConfigModules {

    fun createConfigModule(): Module {
        return module {
            factory<DeviceMapper>(TypeQualifier(DefaultDeviceMapper::class)) {
                DefaultDeviceMapper
            }
        }
    }

}
