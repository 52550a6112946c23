/*
 * Converts app-side PIN keyboard settings into the SDK's payload and command types, and maps
 * SmartPosError codes onto PrinterError. toPinKeyboardDto calls toBasicPinKeyboardDto, which calls
 * toPinTextsDto, so one call turns a PinKeyboardConfiguration into a full PinCommand.
 */
package app.selderix.pin

import app.card.reader.SmartPosError
import pin.dialog.PinCommand
import pin.dialog.PinKeyboardPayload
import pin.dialog.SelderixPinTexts

fun toBasicPinKeyboardDto(config: SDKBasicPinKeyboardConfiguration): PinKeyboardPayload {
    val builder = PinKeyboardPayload.Builder()
    // Each optional list is converted to a primitive array and set only when non-null. A null list
    // leaves the builder untouched for that setting.
    config.textSize?.let { builder.setTextSize(it.toShortArray()) }
    config.margins?.let { builder.setMargins(it.toShortArray()) }
    config.backgroundColor?.let { builder.setBackgroundColor(it.toIntArray()) }
    // The texts are supplied to build itself rather than through a setter, so every payload
    // carries them.
    return builder
        .showPinTryTime(config.showPinRetries)
        .build(toPinTextsDto(config.texts))
}

fun toPinKeyboardDto(config: PinKeyboardConfiguration): PinCommand {
    // All extras are added before the command is built around the basic keyboard payload.
    return PinCommand.Builder()
        .addValues(config.extras)
        .build(toBasicPinKeyboardDto(config.pinConfig))
}

fun toPinTextsDto(texts: SDKSelderixPinTexts): SelderixPinTexts {
    return SelderixPinTexts(
        title = texts.title,
        message = texts.message,
        pinRetriesText = texts.pinRetriesText,
        okText = texts.okText,
        cancelText = texts.cancelText,
        deleteText = texts.deleteText
    )
}

/**
 * Each listed SmartPosError maps to the PrinterError of matching name, for example ERROR_BUSY to
 * BUSY_ERROR and ERROR_CONNECTION to CONNECTION_ERROR. Any value not listed falls through to
 * PRINTER_ERROR.
 */
fun toPrinterError(error: SmartPosError): PrinterError {
    return when(error) {
        SmartPosError.ERROR_BITMAP_MAX_WIDTH_EXCEEDED -> PrinterError.BITMAP_MAX_WIDTH_EXCEEDED
        SmartPosError.ERROR_FILE_NOT_FOUND -> PrinterError.FILE_NOT_FOUND
        SmartPosError.ERROR_CONNECTION -> PrinterError.CONNECTION_ERROR
        SmartPosError.ERROR_UNKNOWN -> PrinterError.UNKNOWN_ERROR
        SmartPosError.ERROR_PAPERENDED -> PrinterError.PAPERENDED_ERROR
        SmartPosError.ERROR_HARDERR -> PrinterError.HARDERR_ERROR
        SmartPosError.ERROR_OVERHEAT -> PrinterError.OVERHEAT_ERROR
        SmartPosError.ERROR_BUFOVERFLOW -> PrinterError.BUFOVERFLOW_ERROR
        SmartPosError.ERROR_LOWVOL -> PrinterError.LOWVOL_ERROR
        SmartPosError.ERROR_PAPERENDING -> PrinterError.PAPERENDING_ERROR
        SmartPosError.ERROR_MOTORERR -> PrinterError.MOTORERR_ERROR
        SmartPosError.ERROR_PENOFOUND -> PrinterError.PENOFOUND_ERROR
        SmartPosError.ERROR_PAPERJAM -> PrinterError.PAPERJAM_ERROR
        SmartPosError.ERROR_NOBM -> PrinterError.NOBM_ERROR
        SmartPosError.ERROR_BUSY -> PrinterError.BUSY_ERROR
        SmartPosError.ERROR_BMBLACK -> PrinterError.BMBLACK_ERROR
        SmartPosError.ERROR_WORKON -> PrinterError.WORKON_ERROR
        SmartPosError.ERROR_LIFTHEAD -> PrinterError.LIFTHEAD_ERROR
        SmartPosError.ERROR_CUTPOSITIONERR -> PrinterError.CUTPOSITIONERR_ERROR
        SmartPosError.ERROR_LOWTEMP -> PrinterError.LOWTEMP_ERROR

        else -> PrinterError.PRINTER_ERROR

    }
}
