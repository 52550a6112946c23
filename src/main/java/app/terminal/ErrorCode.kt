/*
 * Lists the error categories for setup, Bluetooth, location, transactions, currency and printing.
 * Only the constants are shown, and nothing in these files refers to them.
 */
package app.terminal

enum class ErrorCode {
    Unknown,
    InvalidCountry,
    TransactionCreationError,
    BlueToothIsOff,
    LocationOff,
    BlueToothNotAvailable,
    DeviceNotFound,
    TransactionInProgress,
    TransactionNotInProgress,
    InvalidTransactionState,
    InvalidCurrency,
    InvalidEstablishmentType,
    InvalidCardType,
    PrinterBitmapMaxWidthExceeded,
    PrinterConnectionError,
    PrinterUnknownError,
    PrinterNoPaper,
    PrinterHardwareError,
    PrinterOverheat,
    PrinterBufferOverflow,
    PrinterLowVoltage,
    PrinterLowOnPaper,
    PrinterMotorError,
    PrinterPaperJam,
    PrinterLowTemp,
    PrinterBusy,
    PrinterError
}
