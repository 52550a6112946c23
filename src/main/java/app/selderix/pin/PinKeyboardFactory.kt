/*
 * Builds a ReaderConfig for the PIN keyboard. The configuration is mapped to a PinCommand and the
 * file wrapper is converted with mapPrinterResult. Both go into a SelderixConfiguration, which
 * SelderixSdkFactory turns into a module registrar.
 */
package app.selderix.pin

import app.files.FileWrapper
import app.mapping.mapPrinterResult
import pin.dialog.SelderixConfiguration
import payments.sdk.ReaderConfig

object PinKeyboardFactory {
    fun createPinKeyboard(
        fileWrapper: FileWrapper,
        pinKeyboardConfiguration: PinKeyboardConfiguration
    ): ReaderConfig {
        return ReaderConfig(
            SelderixSdkFactory.createModuleRegistrar(
                SelderixConfiguration(
                    pinKeyboardConfiguration = toPinKeyboardDto(pinKeyboardConfiguration),
                    configurationFileWrapper = fileWrapper.mapPrinterResult()
                )
            )
        )
    }
}
