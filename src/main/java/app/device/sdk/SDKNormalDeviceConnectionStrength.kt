/*
 * Wraps a scanned device's connection strength as a reader rank; comparing it with any other rank
 * implementation throws IllegalArgumentException.
 */
package app.device.sdk

import app.device2.ConnectionStrength
import pos.reader.ReaderRank as Strength

data class SDKNormalDeviceConnectionStrength(
    val strength: ConnectionStrength,
) : Strength {
    override fun compareTo(other: Strength) =
        if (other is SDKNormalDeviceConnectionStrength) {
            strength.compareTo(other.strength)
        } else {
            throw IllegalArgumentException()
        }
}
