package emv.tlv

/**
 * Thrown when TLV data is cut short or a decoded record lacks a part.
 */
class TlvDataException : RuntimeException()
