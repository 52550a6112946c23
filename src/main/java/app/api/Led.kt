package app.api

/**
 * The terminal's LEDs, one lamp per colour; the ids are those of the device service's
 * led.Constant.Light.
 */
interface Led {
    /**
     * The ids must match the device service's light constants; changing one lights another lamp.
     */
    enum class Lamp(val id: Int) {
        Blue(1),
        Yellow(2),
        Green(3),
        Red(4)
    }

    fun turnOn(led: Lamp)

    fun turnOffAll()
}
