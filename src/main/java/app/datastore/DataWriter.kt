package app.datastore

/**
 * Provides write access to the data in addition to [Readable].
 */
public interface DataWriter<T> : Readable<T> {
    /**
     * Writes [value] as the new data.
     */
    public suspend fun writeData(value: T)
}
