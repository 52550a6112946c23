package enumeration

/**
 * Returns an [EnumEntries] list backed by the given [entries] array.
 */
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
