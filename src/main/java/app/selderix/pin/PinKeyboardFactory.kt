package app.selderix.pin

import app.files.FileWrapper
import app.mapping.mapPrinterResult
import app.selderix.dto.PinKeyboardRequest
import payments.sdk.ReaderConfig

/**
 * Builds a reader config whose keyboard request carries both the PIN keyboard settings and a
 * printer result mapped from the file wrapper.
 */
object PinKeyboardFactory {
    fun createPinKeyboard(
        fileWrapper: FileWrapper,
        pinKeyboardConfiguration: PinKeyboardConfiguration
    ): ReaderConfig {
        return ReaderConfig(
            SelderixSdk.createPinKeyboardReader(
                PinKeyboardRequest(
                    pinKeyboardDto = toPinKeyboardDto(pinKeyboardConfiguration),
                    printerResult = fileWrapper.mapPrinterResult()
                )
            )
        )
    }
}
