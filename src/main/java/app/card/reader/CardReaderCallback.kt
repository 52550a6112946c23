/*
 * Turns the hardware reader's listener events into outcomes on a shared LiveData of Operation
 * values. Swipe and contactless events hand the result holder to the reader's processing routines.
 * A chip power-up prepares the EMV session and posts an empty chip result at once, while error and
 * timeout events post ReaderError values. Each event is logged through the reader's logger before
 * it is acted on, and onTransact only sets the service LED colour from the code it receives.
 */
package app.card.reader

import android.os.Parcel
import androidx.lifecycle.MutableLiveData
import app.payments.transaction.TransactionRequest
import com.ixvaza.reader.model.card.ReadCardResult
import device.hardware.CardReader
import device.hardware.Led
import device.service.DeviceServiceClient
import operation.Operation
import operation.postError
import operation.postSuccess
import reader.error.ReaderError
import reader.error.ReaderErrorType
import reader.mode.ReadMode

/**
 * The same result holder is passed to the reader for swipe and contactless processing, so those
 * outcomes reach whoever observes it; transactionRequest may be null and is handed on unchanged.
 */
class CardReaderCallback(
    private val reader: SmartPosHardwareReader,
    private val service: DeviceServiceClient,
    private val result: MutableLiveData<Operation<ReaderError, ReadCardResult>>,
    private val transactionRequest: TransactionRequest?
) : CardReader.ReadListener {
    override fun onCardSwiped(track: Map<String, Any>) {
        reader.logger.start("Callback Called: onCardSwiped") {
            logMessage("Processing SWIPE")
            withLowerChild {
                logMessage("Track fields: ${track.keys}")
            }
        }
        // The reader's pending operation is cleared before the raw track map is handed over for
        // processing.
        reader.clearPendingOperation()
        reader.launchProcessCardSwipedWith(result, track)
    }

    override fun onCardPowerUp() {
        reader.logger.start("Callback Called: onCardPowerUp") {
            logMessage("Completing with ReadCardResult.Emv.Chip.Inserted")
        }
        // The session is prepared in chip mode before success is posted, so observers reacting to
        // EmptyChipResult find the session already set up for this request.
        reader.emvSession.prepareSession(transactionRequest, ReadMode.Chip)
        result.postSuccess(ReadCardResult.Emv.ChipResult.EmptyChipResult)
    }

    override fun onCardActivate() {
        reader.logger.start("Callback Called: onCardActivate") {
            logMessage("Processing Nfc EMV")
        }
        // Contactless activation uses launchProcessCardSwiped with the transaction request, not
        // the track-based variant used for swipes.
        reader.launchProcessCardSwiped(result, transactionRequest)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) {
        reader.logger.start("Called: onTransact") {
            withLowerChild {
                logMessage("code: $code")
                logMessage("data: $data")
                logMessage("reply: $reply")
                logMessage("flags: $flags")
            }

        }

        // Codes 1, 2, 3 and 5 each light one colour; any other code leaves the LED unchanged.
        when (code) {
            1 -> service.led.turnOn(Led.Color.Green)
            2 -> service.led.turnOn(Led.Color.Yellow)
            3 -> service.led.turnOn(Led.Color.Blue)
            5 -> {
                service.led.turnOn(Led.Color.Red)
            }
        }
    }

    override fun onError(code: Int, message: String?) {
        // Maps the device code to an error type. For example, code 3 gives EmvError and code 5
        // gives NfcError, and any code not listed becomes Other; the device message is kept in
        // every case.
        val error = when (code) {
            1 -> ReaderError(ReaderErrorType.SwipeError, message)
            2, 3 -> ReaderError(ReaderErrorType.EmvError, message)
            4, 5 -> ReaderError(ReaderErrorType.NfcError, message)
            99, 100 -> ReaderError(ReaderErrorType.Other, message)
            else -> ReaderError(ReaderErrorType.Other, message)
        }

        reader.logger.start("Called: onError") {
            withLowerChild {
                logMessage("Error: $code")
                logMessage("Message: $message")
            }
            withChild {
                logMessage("Returning Error: $error")
            }
        }

        result.postError(error)
    }

    override fun onTimeout() {
        reader.logger.start("Callback Called: onTimeout") {
            logMessage("Completing with error: Timeout")
        }
        // A timeout carries no message, only the Timeout type.
        result.postError(ReaderError(ReaderErrorType.Timeout))
    }
}
