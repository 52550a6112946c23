package app.di

import app.koin.KoinContainer

/**
 * The container the ServiceLocator resolves its Service from.
 */
object ServiceContext : KoinContainer()
