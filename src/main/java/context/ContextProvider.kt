package context

/**
 * Marks a holder that gives access to a Context (see [ContextHolder.context]).
 */
interface ContextProvider
