/*
 * Plain data implementation of Device; equality and hashing use all four properties.
 */
package app.device2

import java.io.Serializable

data class NormalDevice(override val id: DeviceId,
                        override val name: String,
                        override val type: DeviceType,
                        override val strength: ConnectionStrength) : Device, Serializable
