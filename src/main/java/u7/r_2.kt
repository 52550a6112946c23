/*
 * Extends Function<R> with an operator invoke that takes P1 to P5 and returns R.
 */
package u7

interface r_2<P1, P2, P3, P4, P5, R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): R
}
