package app.datastore

/**
 * Migrations run in list order inside one update; cleanUp runs only for applied ones, afterwards.
 */
public interface DataMigration<T> {

    /**
     * Returns whether this migration should be applied to [currentData].
     */
    public suspend fun shouldMigrate(currentData: T): Boolean

    /**
     * Returns the data after this migration; the result is passed to the next migration as its
     * current data.
     */
    public suspend fun migrate(currentData: T): T

    /**
     * Called after the migrated data has been written.
     */
    public suspend fun cleanUp()
}
