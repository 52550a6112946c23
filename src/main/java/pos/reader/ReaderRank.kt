/*
 * Comparable rank, so Device strengths can be ordered against each other.
 */
package pos.reader

interface ReaderRank : Comparable<ReaderRank>
