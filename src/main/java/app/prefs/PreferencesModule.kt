/*
 * Registers a Koin factory that builds Storage as an EncryptedPreferences over the Android context
 * and a FileDeleter, so every resolution gives a new instance. EncryptedPreferences gets a
 * callback that opens encrypted SharedPreferences for a given file name. That callback uses an
 * AES256-SIV scheme for keys and AES256-GCM for values.
 */
package app.prefs

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.resource.FileDeleter
import app.resource.Storage
import app.prefs2.EncryptedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PreferencesModule {
    fun declareModule(moduleDef: Module) {
        moduleDef.factory<Storage> { params ->
            createRepository(this, params)
        }
    }

    fun createRepository(scope: Scope, params: ParametersHolder): Storage {
        return EncryptedPreferences(
            scope.androidContext(),
            FileDeleter()
        ) { fileName ->
            createEncryptedPrefs(scope, fileName)
        }
    }

    fun createEncryptedPrefs(scope: Scope, fileName: String): SharedPreferences {
        // getOrCreate returns the existing keystore alias when one is present, so every file
        // opened through this callback shares one master key.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val context = scope.androidContext()
        return EncryptedSharedPreferences.create(
            fileName,
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun module(): Module {
        return org.koin.dsl.module {
            declareModule(this)
        }
    }
}
