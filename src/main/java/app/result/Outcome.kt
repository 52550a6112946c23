package app.result

/**
 * Outcome of an execution
 *
 */

sealed class Outcome {

    class Success : Outcome() {

        val failure: OutcomeDetail?
            get() = null
    }

    /**
     * NoFailure is a Failure subtype, so is-Failure checks also match it.
     */
    sealed class Failure : Outcome() {

        class MessageFailure(val message: String? = null) : Failure()

        // singleton instance representing that no failure happened
        object NoFailure : Failure()
    }

}
