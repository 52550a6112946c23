/*
 * Exposes one process-wide object that extends KoinContainer and adds no members.
 */
package app.di4

import app.koin.KoinContainer

object SharedModule : KoinContainer()
