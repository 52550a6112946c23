package app.reader

/**
 * The hardware reader contract, under the name the reader families import it by.
 */
typealias CardReader = hardware.CardReader

/**
 * Also an alias; both names refer to the same factory type.
 */
typealias HardwareReaderFactory = hardware.HardwareReaderFactory
