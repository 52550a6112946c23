package app.config

import app.koin.ComponentHolder
import app.koin.KoinComponentBase
import context.ContextHolder
import app.logging.LogContextFactory
import app.mapping.CompositeDeviceMapper
import org.koin.core.component.inject

internal object SessionManager {
  /**
   * Holds at most one Session at a time. createSession is the factory the holder calls when a new
   * one is needed.
   */
  private val sessionHolder = ComponentHolder(koinComponentFactory = { createSession() })

  fun createSession(): Session =
    Session()

  /**
   * acquire creates a session through the holder, and release resets the holder.
   */
  fun acquire() = sessionHolder.create()
  fun release() = sessionHolder.reset()

  class Session :
    KoinComponentBase(ContextHolder.koin) {
    // These dependencies are injected lazily from ContextHolder.koin the first time they are read.
    val terminalProvider by inject<CompositeDeviceMapper>()
    val loggerProvider by inject<LogContextFactory>()
  }
}
