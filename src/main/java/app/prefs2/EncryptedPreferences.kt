package app.prefs2

import android.content.Context
import android.content.SharedPreferences
import app.resource.FileRemover
import app.resource.Storage

class EncryptedPreferences(context: Context, fileRemover: FileRemover,
                           sharedPreferences: (String) -> SharedPreferences) : Storage {
    // A stored preferences file that can no longer be opened (its keys lost) is discarded and a
    // fresh instance is created
    private val prefs: SharedPreferences = try {
        sharedPreferences("ixvaza_crypto")
    } catch (e: Exception) {
        // Deletes the preferences XML under the app data directory, and empties the copy that the
        // context keeps in memory, before reopening it, so the new instance starts empty.
        context.getSharedPreferences("ixvaza_crypto", Context.MODE_PRIVATE).edit().clear().commit()
        fileRemover.deleteFile(context, "shared_prefs/ixvaza_crypto.xml")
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
