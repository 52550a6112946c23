package app.datastore

import kotlin.coroutines.CoroutineContext

/**
 * A [CoroutineContext.Element] that links to the guard of an enclosing `updateData` call, so that
 * a nested call on the same instance can be detected by walking up the chain of parent guards.
 */
internal class UpdateGuard(
    private val parent: UpdateGuard?,
    private val instance: DataStoreInstance<*>,
) : CoroutineContext.Element {

    /**
     * All guards share one key, so a context holds at most one; earlier guards stay reachable only
     * through parent.
     */
    override val key: CoroutineContext.Key<*> get() = Companion.Key

    companion object {
        val NESTED_UPDATE_MESSAGE =
            "Calling updateData inside updateData on the same DataStore instance is not supported\n" +
                "since updates made in the parent updateData call will not be visible to the nested\n" +
                "updateData call. See https://issuetracker.google.com/issues/241760537 for details."

        object Key : CoroutineContext.Key<UpdateGuard>
    }

    /**
     * Throws [IllegalStateException] if this update (or any parent update) is already operating
     * on the same instance identified by [candidate].
     */
    fun assertNotNested(candidate: StateCandidate<*>) {
        // Identity, not equals: only the very same instance counts as nesting.
        if (instance === candidate) {
            error(NESTED_UPDATE_MESSAGE)
        }
        // Recurses to the outermost guard, so nesting is caught at any depth.
        parent?.assertNotNested(candidate)
    }
}
