package app.viewmodel

/**
 * This is a simple map wrapper for passing extra data to view models.
 */
abstract class Extras {
   /**
    * Shared by all subclasses so MutableExtras can copy another instance's entries.
    */
   val entries = mutableMapOf<ExtrasKey<out Any?>, Any?>()

   abstract fun <T> get(key: ExtrasKey<T>): T?

   interface ExtrasKey<T> {}

   class EmptyExtras: Extras() {
      companion object {
         /**
          * One shared empty instance; get always returns null.
          */
         val EMPTY = EmptyExtras()
      }

      override fun <T> get(key: ExtrasKey<T>): T? {
         return null
      }
   }
}
