package di

import app.di.ServiceContext
import app.koin.KoinContainer

/**
 * The outer SDK container that SdkInitializer starts with the modules of ModuleFactory and of the
 * reader installers. It is the ServiceContext the ServiceLocator, the session and the scan service
 * resolve from.
 */
object KoinContext {
    /**
     * The same object as ServiceContext, so both names reach one container.
     */
    val holder: KoinContainer = ServiceContext
}
