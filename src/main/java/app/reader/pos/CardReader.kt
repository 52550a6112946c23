/*
 * Package-level reader type adding nothing to the hardware CardReader contract.
 */
package app.reader.pos

interface CardReader : hardware.CardReader
