/*
 * Extends Function<R> over nine parameter types, and declares no invoke.
 */
package u7

interface v_2<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> : Function<R> {
}
