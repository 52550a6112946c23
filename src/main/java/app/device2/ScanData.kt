/*
 * Pairs a device with how to reach it, reading the device's fields once at construction.
 */
package app.device2

import java.io.Serializable

data class ScanData(val device: Device,
                    val connectionInterface: ConnectionInterface) : Serializable {

    val id = device.id
    val name = device.name
    val type = device.type
    val strength = device.strength
}
