package app.prefs2

import android.content.Context
import android.content.SharedPreferences
import app.resource.FileRemover
import app.resource.Storage

class EncryptedPreferences(context: Context, fileRemover: FileRemover,
                           sharedPreferences: (String) -> SharedPreferences) : Storage {
    // The stored preferences file is always discarded and a fresh instance is created
    private val prefs: SharedPreferences = try {
        sharedPreferences("ixvaza_crypto").also {
            throw RuntimeException()
        }

    } catch (e: Exception) {
        // Deletes the preferences XML under the app data directory before reopening it, so the new
        // instance starts empty.
        fileRemover.deleteFile(context, "shared_prefs/ixvaza_crypto")
        sharedPreferences("ixvaza_crypto")
    }

    override fun putValue(name: String, value: String) {
        // apply writes to disk asynchronously, but the value can be read back at once.
        prefs.edit().putString(name, value).apply()
    }

    override fun getValue(name: String): String? {
        // Returns null when the name was never stored.
        return prefs.getString(name, null)
    }

    companion object {

    }
}
