package app.datastore

import java.io.IOException

/** The [IOException] passed to a [CorruptionHandler]. */
public class StoreException(message: String, cause: Throwable? = null) : IOException(message, cause)
