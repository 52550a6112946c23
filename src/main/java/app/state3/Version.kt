package app.state3

/**
 * Version token handed out by a [SequenceSource]. It stays current until its source hands out a
 * newer one.
 */
class Version internal constructor(private val source: SequenceSource, private val number: Long) {

    /**
     * Only the newest version of a source is current: after next() gives 1 then 2, version 1 is
     * stale.
     */
    fun isCurrent(): Boolean = source.last == number

    /**
     * Same check as [isCurrent], as [StateHolder] asks it of its state.
     */
    fun isActive(): Boolean = isCurrent()

    override fun toString(): String = "Version($number)"
}

/**
 * Issues versions in sequence; each [next] makes every version issued before it stale.
 */
class SequenceSource {

    /**
     * Starts at 0, so the first version issued is 1.
     */
    internal var last: Long = 0
        private set

    fun next(): StateVersion = Version(this, ++last)
}

/**
 * All these aliases are the same class; versions compare only against their own source.
 */
typealias StateVersion = Version

typealias FlowVersion = Version

typealias ReaderVersion = Version

typealias CloneState = Version

typealias State = Version
