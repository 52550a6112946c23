package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.cache.ViewModelKeys
import kotlin.reflect.KClass

/**
 * This is both a factory and viewmodel store.  The view store is for existing view models and the factory
 * is for creating them.
 */
class ViewModelProviderHolder(val store: ViewModelStore, val factory: ViewModelProvider.Factory, val extras: Extras) {
    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.keyFor(modelClass)): T {
        val viewModel = store.get(key)
        // A missing entry, or one of another class under the same key, is replaced by a newly
        // created model.
        if (!modelClass.isInstance(viewModel)) {
            // The store key is passed to the factory as an extra so the model can learn its own
            // key.
            val newViewModel = ViewModelCreator.createViewModel(factory, modelClass, MutableExtras(extras).apply {
                put(ViewModelKeys.KeyExtra.KEY, key)
            })
            store.put(key, newViewModel)
            return newViewModel
        } else {
            if (factory is ViewModelProvider.OnRequeryFactory) {
                // Not null here: isInstance already failed for null.
                factory.onRequery(viewModel!!)
            }
            @Suppress("UNCHECKED_CAST")
            return viewModel as T
        }
    }
}
