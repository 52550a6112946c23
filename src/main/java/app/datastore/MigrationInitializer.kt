/*
 * Builds an initializer lambda that, when run on a MutableData receiver, runs the whole migration
 * list inside a single updateData call, with each migration receiving the previous one's output.
 * It then runs cleanUp for each migration that was applied. Cleanups start only after updateData
 * has returned, so they never run if a migration or the write throws.
 */
package app.datastore

internal class MigrationInitializer<T> {

    companion object {
        fun <T> getInitializer(
            migrations: List<DataMigration<T>>
        ): suspend MutableData<T>.() -> Unit = {
            runMigrations(migrations, this)
        }

        // Applies every migration that asks for it, then runs the cleanups of the applied ones.
        // The first cleanup failure is rethrown with later failures suppressed into it.
        private suspend fun <T> runMigrations(
            migrations: List<DataMigration<T>>,
            state: MutableData<T>
        ) {
            val cleanUps = mutableListOf<suspend () -> Unit>()

            state.updateData { startingData ->
                var data = startingData
                migrations.forEach { migration ->
                    if (migration.shouldMigrate(data)) {
                        // Queued rather than called, because cleanUp belongs after the write;
                        // cleanups later run in the same order as their migrations.
                        cleanUps.add { migration.cleanUp() }
                        data = migration.migrate(data)
                    }
                }
                data
            }

            var exception: Throwable? = null

            // Every queued cleanup is attempted, even after an earlier one threw.
            cleanUps.forEach { cleanUp ->
                try {
                    cleanUp()
                } catch (thrown: Throwable) {
                    if (exception == null) {
                        exception = thrown
                    } else {
                        exception!!.addSuppressed(thrown)
                    }
                }
            }
            exception?.let {
                throw it
            }
        }
    }
}
