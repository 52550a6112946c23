/*
 * Extends Function<R> over seven parameter types, and declares no invoke.
 */
package u7

interface t_2<P1, P2, P3, P4, P5, P6, P7, R> : Function<R> {
}
