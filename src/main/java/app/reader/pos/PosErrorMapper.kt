/*
 * Translates QPOSService hardware errors into a TypeDescription carrying a PosErrorCode, grouping
 * several SDK errors under one code. The message is passed through unchanged.
 */
package app.reader.pos

import app.descriptor.PosErrorCode
import app.descriptor.TypeDescription
import com.gardazo.xpos.QPOSService

internal object PosErrorMapper {
    /**
     * Maps a QPOSService error to the reader error type, keeping the given message.
     */
    fun mapError(
        hardwareQposError: QPOSService.Error,
        message: String,
    ): TypeDescription {
        // Any error not listed below falls back to UNKNOWN, so the mapping never throws on a new
        // or unexpected value.
        return when (hardwareQposError) {
            // Communication failures and unavailable commands both report as CMD_ERROR.
            QPOSService.Error.COMM_ERROR, QPOSService.Error.CMD_NOT_AVAILABLE -> TypeDescription(
                PosErrorCode.CMD_ERROR,
                message
            )

            // Command timeouts and general timeouts are not told apart.
            QPOSService.Error.CMD_TIMEOUT, QPOSService.Error.TIMEOUT -> TypeDescription(
                PosErrorCode.TIMEOUT,
                message
            )

            QPOSService.Error.DEVICE_RESET -> TypeDescription(
                PosErrorCode.DEVICE_RESET,
                message
            )

            QPOSService.Error.INPUT_INVALID_FORMAT -> TypeDescription(
                PosErrorCode.INPUT_INVALID_FORMAT,
                message
            )

            QPOSService.Error.DEVICE_BUSY -> TypeDescription(
                PosErrorCode.DEVICE_BUSY,
                message
            )

            else -> app.descriptor.TypeDescription(
                PosErrorCode.UNKNOWN,
                message
            )
        }
    }
}
