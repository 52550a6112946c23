/*
 * Writes and reads a value through two preference DataStores built by preferencesDataStore, one of
 * them with a corruption handler. The test checks the file the first store writes, and checks that
 * unreadable bytes in the second store's file give way to the handler's preferences.
 */
package app.datastore2

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val key = stringPreferencesKey("name")
private val Context.settings by preferencesDataStore("settings")
/**
 * When the file can't be read, the handler's preferences replace its content, so key then reads
 * "replaced".
 */
private val Context.damaged by preferencesDataStore(
    "damaged",
    corruptionHandler = ReplaceFileCorruptionHandler { preferencesOf(key to "replaced") }
)

@RunWith(RobolectricTestRunner::class)
class PreferenceDataStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesAreKeptInTheNamedFileAndACorruptFileGoesToTheHandler() = runBlocking {
        context.settings.edit { it[key] = "kept" }
        assertEquals("kept", context.settings.data.first()[key])
        assertEquals(true, context.preferencesFile("settings").exists())

        // The directory may not exist yet, so it is created before writing three bytes that are
        // not valid preferences.
        context.preferencesFile("damaged").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("replaced", context.damaged.data.first()[key])
    }
}
