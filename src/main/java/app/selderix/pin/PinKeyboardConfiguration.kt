/*
 * Pairs basic PIN keyboard settings with free-form extras. It can only be created through its
 * Builder, which collects extras and attaches the basic settings at build time.
 */
package app.selderix.pin

class PinKeyboardConfiguration private constructor(
    val pinConfig: SDKBasicPinKeyboardConfiguration,
    val extras: Map<String, Any>
) {
    class Builder {
        private val extras = mutableMapOf<String, Any>()

        fun addExtra(key: String, value: Any): Builder {
            // Adding the same key again overwrites the earlier value.
            extras.put(key, value)
            return this
        }

        fun build(pinConfig: SDKBasicPinKeyboardConfiguration): PinKeyboardConfiguration {
            return PinKeyboardConfiguration(
                pinConfig,
                extras
            )
        }

        companion object
    }
}
