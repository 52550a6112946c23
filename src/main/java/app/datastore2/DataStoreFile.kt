/*
 * Maps a store name to its DataStore file with a ".preferences_pb" suffix.
 */
package app.datastore2

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

fun Context.preferencesFile(name: String): File {
    return this.dataStoreFile("$name.preferences_pb")
}
