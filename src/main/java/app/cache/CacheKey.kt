/*
 * Gives any Kotlin class its JVM binary class name as a string.
 */
package app.cache

import kotlin.reflect.KClass

fun <T : Any> KClass<T>.nameOf(): String {
	return java.name
}
