/*
 * Keeps one DataStore for each delegate instance and creates it on the first property read.
 * getValue checks the volatile field first. If the field is empty, it checks again under a lock
 * before building the store from the application context, so concurrent first reads build only one
 * store.
 */
package app.datastore2

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

internal class PreferenceDataStoreSingleton(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) :
    ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile, so a store set by one thread is visible to threads that read it without taking the
     * lock.
     */
    @Volatile
    private var INSTANCE: DataStore<Preferences>? = null

    private val lock = Any()

    override fun getValue(
        thisRef: Context, property: KProperty<*>
    ): DataStore<Preferences> {
        return INSTANCE ?: synchronized(lock) {
            INSTANCE ?: run {
                // The migrations and the file lambda get the application context, not thisRef
                // itself.
                val applicationContext = thisRef.applicationContext
                PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope
                ) {
                    applicationContext.preferencesFile(name)
                }.also {
                    // Assigned while the lock is held, so a thread waiting on the lock finds it
                    // set and returns it.
                    INSTANCE = it
                }
            }
        }
    }

}
