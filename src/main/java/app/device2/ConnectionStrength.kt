/*
 * Wraps an integer signal strength so readings sort by it, e.g. strength 3 before 7.
 */
package app.device2

import java.io.Serializable

data class ConnectionStrength(val strength : Int) : Comparable<ConnectionStrength>, Serializable {

    override fun compareTo(other: ConnectionStrength): Int {
        return this.strength.compareTo(other.strength)
    }

    override fun toString(): String {
        return "DeviceConnectionStrength(strength=$strength)"
    }
}
