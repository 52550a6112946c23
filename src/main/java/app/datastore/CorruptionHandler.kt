package app.datastore

/**
 * Chooses replacement data after a StoreException, or rethrows to keep failing.
 */
public interface CorruptionHandler<T> {
    /**
     * Returns the data to use after [ex] was encountered; may rethrow [ex] instead.
     */
    public suspend fun handle(ex: StoreException): T
}
