package app.cache

import reflection.KClassRef

/**
 * Gives the class name from the reflection reference, for use as a registry key.
 */
fun <T : Any> KClassRef<T>.nameOf(): String {
	return className()
}
