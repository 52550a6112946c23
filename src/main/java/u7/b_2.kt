/*
 * Extends Function<R> over ten parameter types, and declares no invoke.
 */
package u7

interface b_2<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, R> : Function<R> {
}
