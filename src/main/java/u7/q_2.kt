/*
 * Extends Function<R> over four parameter types, and declares no invoke.
 */
package u7

interface q_2<P1, P2, P3, P4, R> : Function<R> {
}
