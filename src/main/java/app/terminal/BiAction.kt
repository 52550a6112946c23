package app.terminal

/**
 * Two-argument callback; as a fun interface it can be given as a lambda.
 */
internal fun interface BiAction<T, U> {
    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     */
    operator fun invoke(t: T, u: U)
}
