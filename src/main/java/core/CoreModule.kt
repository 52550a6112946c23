package core

import org.joda.time.DateTime
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.time.Clock

/**
 * Core definitions of the SDK container that the reader modules resolve and register nowhere
 * else.
 */
object CoreModule {
    /**
     * single gives one instance per container. Resolvers must use the same qualifier name.
     */
    fun getModule(): Module = module {
        // The readers stamp card reads with it (QPOS, Albelor and smart-POS modules).
        single<Clock>(named("CLOCK_SYSTEM_CLOCK")) {
            object : Clock {
                override fun now(): DateTime = DateTime.now()
            }
        }
    }
}
