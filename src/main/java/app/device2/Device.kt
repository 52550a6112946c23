/*
 * Common serializable view of a found device: identity, name, type, signal.
 */
package app.device2

import java.io.Serializable

interface Device : Serializable {

    val id : DeviceId
    val name : String
    val type : DeviceType
    val strength : ConnectionStrength

}
