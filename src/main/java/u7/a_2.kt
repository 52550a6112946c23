/*
 * Extends Function<R> with an invoke that takes no arguments and returns R.
 */
package u7

interface a_2<R> : Function<R> {
    fun invoke(): R
}
