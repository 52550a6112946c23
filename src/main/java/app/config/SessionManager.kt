/*
 * Keeps one Session, built by createSession, inside a ComponentHolder; acquire asks the holder to
 * create and release asks it to reset. Session takes both of its dependencies from
 * KoinContext.holder.
 */
package app.config

import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import di.KoinContext
import app.logging.LogContextFactory
import app.mapping.CompositeDeviceMapper
import org.koin.core.component.inject

internal object SessionManager {
  private val sessionHolder = ComponentHolder(koinComponentFactory = { createSession() })

  fun createSession(): Session =
    Session()

  fun acquire() = sessionHolder.create()
  fun release() = sessionHolder.reset()

  class Session :
    KoinComponentBase(KoinContext.holder) {
    // These dependencies are injected lazily from KoinContext.holder the first time they are read.
    val terminalProvider by inject<CompositeDeviceMapper>()
    val loggerProvider by inject<LogContextFactory>()
  }
}
