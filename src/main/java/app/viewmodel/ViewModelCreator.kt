package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * This encapsulates the logic for view model creation for libraries that don't support
 * the createViewModel function or supply it with extras.
 */
object ViewModelCreator {
    /**
     * Tries the newest factory API first, falling back to older signatures when the factory class
     * doesn't implement them.
     */
    fun <VM : ViewModel> createViewModel(factory: ViewModelProvider.Factory, modelClass: KClass<VM>, extras: Extras): VM {
        val newViewModel = try {
            factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
            // this is the implementation for those that haven't updated to new viewmodel version
            try {
                factory.create(modelClass.java, extras)
            } catch (e: AbstractMethodError) {
                // this is the implementation for those that haven't updated to version that adds extras
                factory.create(modelClass.java)
            }
        }
        return newViewModel
    }
}
