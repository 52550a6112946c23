/*
 * Builds a property delegate that gives a Context one preferences DataStore, built from the name,
 * an optional corruption handler, migrations and a scope.
 */
package app.datastore2

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The default scope runs on the IO dispatcher with a SupervisorJob, so one failed child coroutine
 * does not cancel the others. Migrations default to none and are produced only when the store is
 * first built.
 */
fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = { listOf() },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> =
    PreferenceDataStoreSingleton(name, corruptionHandler, produceMigrations, scope)
