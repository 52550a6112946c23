/*
 * Builds a PinCommand around one flat map: a default "showPinTryText" entry, then any addValues
 * entries, then the payload's map, each merge replacing earlier values for the same keys.
 */
package pin.dialog

class PinCommand private constructor(val values: Map<String, Any>) {

    companion object

    class Builder {
        private var values: Map<String, Any> =
            mutableMapOf<String, Any>().apply { put("showPinTryText", "Último intento") }

        private fun setValues(map: Map<String, Any>) {
            this.values = (values + map).toMap()
        }

        fun addValues(map: Map<String, Any>) = apply {
            this.values = (values + map).toMap()
        }

        fun build(
            basicPinKeyboardConfiguration: PinKeyboardPayload
        ) = apply {
            // Merged last, so payload keys win over the same keys given to addValues.
            setValues(basicPinKeyboardConfiguration.toMap())
        }.run { PinCommand(values = values) }
    }
}
