/*
 * Lists the four ways a transaction can fail, as plain constants.
 */
package payment.transaction

enum class FailureReason {
    Timeout,
    ChipDecline,
    InvalidResponse,
    ProcessorTimeout
}
