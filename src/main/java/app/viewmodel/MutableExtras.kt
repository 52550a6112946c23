package app.viewmodel

/**
 * This lets you put things as well as optionally clone another Extras
 */
class MutableExtras(initialExtras: Extras = Extras.EmptyExtras.EMPTY): Extras() {
   /**
    * Copies entries into a new map, so later puts don't change the source Extras.
    */
   init {
      entries.putAll(initialExtras.entries)
   }

   @Suppress("UNCHECKED_CAST")
   override fun <T> get(key: ExtrasKey<T>): T? {
      // Unchecked; a value stored under a key of a different type fails only where the caller uses
      // it.
      return entries[key] as T?
   }

   fun <T: Any?> put(key: ExtrasKey<T>, value: T) {
      entries[key] = value
   }
}
