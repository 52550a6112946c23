package app.reader.pos

import hardware.HardwareCardReader

/**
 * App-level name for the hardware reader contract; declares no members of its own.
 */
interface CardReader : HardwareCardReader
