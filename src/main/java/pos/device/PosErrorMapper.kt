/*
 * Maps a reader error from MPOSService to the app's error code and pairs that code with the
 * caller's message.
 */
package pos.device

import app.descriptor.PosErrorCode
import app.descriptor.TypeDescription
import com.albelor.xpos.MPOSService

object PosErrorMapper {
    fun mapError(
        hardwareQposError: MPOSService.Error,
        message: String,
    ): TypeDescription {
        // CMD_NOT_AVAILABLE and COMM_ERROR both become CMD_ERROR, and TIMEOUT and CMD_TIMEOUT both
        // become TIMEOUT. Any error not listed becomes UNKNOWN.
        val type = when (hardwareQposError) {
            MPOSService.Error.CMD_NOT_AVAILABLE -> PosErrorCode.CMD_ERROR
            MPOSService.Error.COMM_ERROR -> PosErrorCode.CMD_ERROR
            MPOSService.Error.TIMEOUT -> PosErrorCode.TIMEOUT
            MPOSService.Error.CMD_TIMEOUT -> PosErrorCode.TIMEOUT
            MPOSService.Error.DEVICE_BUSY -> PosErrorCode.DEVICE_BUSY
            MPOSService.Error.DEVICE_RESET -> PosErrorCode.DEVICE_RESET
            MPOSService.Error.INPUT_INVALID_FORMAT -> PosErrorCode.INPUT_INVALID_FORMAT
            else -> PosErrorCode.UNKNOWN
        }
        // The message is passed through unchanged, whatever the code.
        return TypeDescription(type, message)
    }
}
