package repository.core

/**
 * Why a call got no response: it timed out, the network failed, or something else was thrown.
 */
enum class IoReason {
    /**
     * NetworkResult's FailureKind builds one Failure for each of these reasons.
     */
    Timeout,
    Network,
    Unknown,
}
