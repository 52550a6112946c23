/*
 * Pairs a built PinCommand with a ResourceSource as one value.
 */
package pin.dialog

import app.resource.ResourceSource

data class SelderixConfiguration(
    val pinKeyboardConfiguration: PinCommand,
    val configurationFileWrapper: ResourceSource
)
