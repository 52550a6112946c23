/*
 * Pairs a Device with its TerminalConfig as one immutable value.
 */
package payment.transaction

import app.device2.Device
import app.emv.config.TerminalConfig

data class ConfigurableDevice(
    val device: Device,
    val configuration: TerminalConfig
)
