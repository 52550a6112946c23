/*
 * Extends Function<R> with an operator invoke that takes P1 to P3 and returns R.
 */
package u7

interface p_2<P1, P2, P3, R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
