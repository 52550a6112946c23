/*
 * Extends Function<R> with an operator invoke that takes one P1 and returns R.
 */
package u7

interface l_2<P1, R> : Function<R> {
    operator fun invoke(p1: P1): R
}
