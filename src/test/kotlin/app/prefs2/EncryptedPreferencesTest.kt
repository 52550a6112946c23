/*
 * Checks that the Storage resolved from PreferencesModule keeps values across lookups, writes them
 * to the shared-preferences file only in encrypted form, and starts over empty when the keys that
 * encrypted the file are gone. Each storage() call resolves Storage from the same Koin graph, so a
 * value written through one lookup is read back through another.
 */
package app.prefs2

import app.prefs.PreferencesModule
import app.resource.Storage
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EncryptedPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val koin = koinApplication {
        androidContext(context)
        modules(PreferencesModule.module())
    }.koin

    private fun storage(): Storage = koin.get()

    @Test
    fun aValueIsStoredEncryptedAndReadBackByALaterStorage() {
        storage().putValue("ReaderConfigurationFileHash", "00FFAB")

        assertEquals("00FFAB", storage().getValue("ReaderConfigurationFileHash"))
        // A key that was never written reads as null, not as an empty string.
        assertNull(storage().getValue("other"))
        // The raw file must not contain the plaintext value.
        val file = File(context.filesDir.parent, "shared_prefs/ixvaza_crypto.xml")
        assertFalse(file.readText().contains("00FFAB"))
    }

    @Test
    fun aFileWhoseKeysAreLostIsDiscardedAndStartsEmpty() {
        storage().putValue("key", "old")
        // After AndroidKeyStoreStandIn.install() the keys that wrote "old" are gone, so the next
        // storage reads nothing back and accepts a new write.
        AndroidKeyStoreStandIn.install()

        val fresh = storage()
        assertNull(fresh.getValue("key"))
        fresh.putValue("key", "new")
        assertEquals("new", storage().getValue("key"))
    }
}
