/*
 * Holds a country's codes; chile and mexico build the two preset values.
 */
package app.terminal

/**
 * isoCode is a string of digits, while numeric is a separate Int that is 0 for Chile and 2 for
 * Mexico.
 */
class Country(
    val isoCode: String,
    val countryCode: String,
    val currencyCode: String,
    val numeric: Int
) {
    companion object {
        fun chile() = Country(
            isoCode = "152",
            countryCode = "CL",
            currencyCode = "CLP",
            numeric = 0
        )

        fun mexico() = Country(
            isoCode = "484",
            countryCode = "MX",
            currencyCode = "MXN",
            numeric = 2
        )
    }
}
