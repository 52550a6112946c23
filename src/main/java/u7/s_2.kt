/*
 * Extends Function<R> over six parameter types, and declares no invoke.
 */
package u7

interface s_2<P1, P2, P3, P4, P5, P6, R> : Function<R> {
}
