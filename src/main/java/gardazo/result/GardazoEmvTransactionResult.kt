package gardazo.result

/**
 * Final result of an EMV transaction as the device reports it, device-neutral.
 */
enum class GardazoEmvTransactionResult {
    Approved,
    Terminated,
    Declined,
    Cancel,
    CapkFail,
    NotIcc,
    SelectAppFail,
    DeviceError,
    CardNotSupported,
    MissingMandatoryData,
    CardBlockedOrNoEmvApps,
    InvalidIccData,
    /**
     * In EMV terms, fallback is a switch from the chip to another way of reading the card.
     */
    Fallback,
    NfcTerminated,
    CardRemoved,
    TradeLogFull,
    TransactionNotAllowedAmountExceed,
    ContactlessTransactionNotAllow,
    TransTokenInvalid,
    CardBlocked,
    AppBlocked,
    MultipleCards
}

/**
 * The name the device adapters give the final result.
 */
typealias PosResponse = GardazoEmvTransactionResult
